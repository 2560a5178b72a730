/*
 * Serializable data class grouping a day string, an absence count and six nested analytics objects
 * into one decodable value.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any of them,
 * giving an empty string, zero or a no-argument instance.
 */
@Serializable
data class AnalyticsToday(
    val day: String = "",
    val debt: AnalyticsDebt = AnalyticsDebt(),
    val statement: AnalyticsStatement = AnalyticsStatement(),
    val requests: AnalyticsRequests = AnalyticsRequests(),
    val absence: Int = 0,
    val certificates: AnalyticsCerts = AnalyticsCerts(),
    val register: AnalyticsRegister = AnalyticsRegister()
)

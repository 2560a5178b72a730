/*
 * Serializable model of one month's club analytics response, bundling nested sections for current
 * state, family, flow, groups, requests, visits and missing entries.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes; family stays null when
 * absent, and missingFrom reads key missing_from, defaulting to 10.
 */
@Serializable
data class AnalyticsClub(
    val month: String = "",
    val now: AnalyticsNow = AnalyticsNow(),
    val family: AnalyticsFamily? = null,
    val flow: AnalyticsFlow = AnalyticsFlow(),
    val groups: List<AnalyticsGroupFill> = emptyList(),
    val requests: List<AnalyticsRequestRow> = emptyList(),
    val visits: AnalyticsVisits = AnalyticsVisits(),
    @SerialName("missing_from") val missingFrom: Int = 10,
    val missing: List<AnalyticsMissing> = emptyList(),
)

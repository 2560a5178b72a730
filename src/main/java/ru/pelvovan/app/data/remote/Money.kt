/*
 * Describes a serializable money summary whose snake_case JSON keys map onto camelCase properties,
 * each defaulting to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Amounts stay strings and counts stay integers; keys missing from JSON decode as "0" or 0.
 */
@Serializable
data class Money(
    @SerialName("revenue_month") val revenueMonth: String = "0",
    @SerialName("renewals_due") val renewalsDue: Int = 0,
    @SerialName("renewals_amount") val renewalsAmount: String = "0",
    @SerialName("overdue_count") val overdueCount: Int = 0,
    val prepaid: String = "0",
    val unpaid: Int = 0,
)

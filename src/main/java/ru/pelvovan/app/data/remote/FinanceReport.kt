/*
 * Holds a serializable finance report for a period, with income, expense, profit, margin, payment
 * count, and category and monthly breakdowns.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to the defaults (null, zero or empty lists), and snake_case keys map to
 * these properties via SerialName.
 */
@Serializable
data class FinanceReport(
    val from: String? = null,
    val to: String? = null,
    val income: Double = 0.0,
    val expense: Double = 0.0,
    val profit: Double = 0.0,
    @SerialName("margin_percent") val marginPercent: Int? = null,
    @SerialName("payments_count") val paymentsCount: Int = 0,
    @SerialName("by_category") val byCategory: List<FinanceCategoryTotal> = emptyList(),
    val monthly: List<FinanceMonth> = emptyList(),
)

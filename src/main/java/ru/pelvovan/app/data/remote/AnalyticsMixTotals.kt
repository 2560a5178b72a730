/*
 * Totals decoded by kotlinx.serialization, where any absent key falls back to its zero default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The kid counts are read from the snake_case keys billed_kids and paid_kids.
 */
@Serializable
data class AnalyticsMixTotals(
    val athletes: Int = 0,
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    @SerialName("billed_kids") val billedKids: Int = 0,
    @SerialName("paid_kids") val paidKids: Int = 0,
)

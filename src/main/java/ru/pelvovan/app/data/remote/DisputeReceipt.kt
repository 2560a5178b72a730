/*
 * Holds a dispute receipt decoded by kotlinx.serialization, mapping snake_case JSON keys to the
 * amount, debt and season lists and the next-month entry.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, giving null, false or
 * an empty list.
 */
@Serializable data class DisputeReceipt(
    val amount: Double? = null,
    @SerialName("amount_fixed") val amountFixed: Boolean = false,
    @SerialName("debt_months") val debtMonths: List<DisputeDebtMonth> = emptyList(),
    @SerialName("debt_prices") val debtPrices: List<DisputeDebtPrice> = emptyList(),
    @SerialName("season_months") val seasonMonths: List<DisputeSeasonMonth> = emptyList(),
    val next: DisputeNextMonth? = null,
)

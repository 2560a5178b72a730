/*
 * Serializable count-and-amount pair; amount is decoded through MoneyNumber, and both default to
 * zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsByHand(
    val count: Int = 0,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
)

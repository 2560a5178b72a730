/*
 * One month's share of a plan's spread; missing fields default to null and 0.0.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyGuessSpread(
    val month: String? = null,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
)

/*
 * Serializable summary of a waiting count and a MoneyNumber-decoded amount; missing fields default
 * to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsStatement(
    val waiting: Int = 0,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
)

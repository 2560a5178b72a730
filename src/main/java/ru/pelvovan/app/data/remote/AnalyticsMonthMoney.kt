/*
 * One month's billed and paid amounts, decoded with the MoneyNumber serializer; missing fields
 * default to an empty month or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsMonthMoney(
    val month: String = "",
    @Serializable(MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(MoneyNumber::class) val paid: Double = 0.0,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Текущий долг и информация об «ушедших» из долга. */
@Serializable
data class AnalyticsDebtNow(
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val athletes: Int = 0,
    val families: Int = 0,
    val gone: AnalyticsDebtGone = AnalyticsDebtGone(),
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ушли из долга. */
@Serializable
data class AnalyticsDebtGone(
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val athletes: Int = 0,
)

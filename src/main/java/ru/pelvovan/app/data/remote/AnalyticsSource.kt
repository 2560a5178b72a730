package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Разбивка по источнику и способу. */
@Serializable
data class AnalyticsSource(
    val source: String = "",
    val method: String = "",
    val count: Int = 0,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
)

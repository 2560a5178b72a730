package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Сумма (декодируется через [MoneyNumber]) и число family для неё.
 */
@Serializable
data class AnalyticsAmountFamilies(
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
    val families: Int = 0,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Кейс переплаты раздела «Деньги». */
@Serializable
data class MoneyOverpayCase(
    val billed: @Serializable(with = MoneyNumber::class) Double = 0.0,
    val paid: @Serializable(with = MoneyNumber::class) Double = 0.0,
    val over: @Serializable(with = MoneyNumber::class) Double = 0.0,
    val decided: @Serializable(with = MoneyNumber::class) Double = 0.0,
    val left: @Serializable(with = MoneyNumber::class) Double = 0.0,
    @SerialName("debt_in") val debtIn: @Serializable(with = MoneyNumber::class) Double = 0.0,
    @SerialName("debt_months") val debtMonths: List<MoneyDebtMonth> = emptyList(),
    val ready: Boolean = false,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Одна строка аналитики: число спортсменов и групп, суммы начислений и оплат
 * и число детей с начислением и с оплатой.
 */
@Serializable
data class AnalyticsMixRow(
    val key: String = "",
    val title: String = "",
    val years: String? = null,
    val athletes: Int = 0,
    val groups: Int = 0,
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    @SerialName("billed_kids") val billedKids: Int = 0,
    @SerialName("paid_kids") val paidKids: Int = 0,
)

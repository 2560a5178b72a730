package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Строка помесячной истории долга участника.
 *  Колонки: начислено / внесено / долг за месяц. */
@Serializable
data class MoneyDebtMonth(
    val period: String = "",
    @Serializable(with = MoneyNumber::class) val billed: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val paid: Double = 0.0,
    @Serializable(with = MoneyNumber::class) val owed: Double = 0.0,
)

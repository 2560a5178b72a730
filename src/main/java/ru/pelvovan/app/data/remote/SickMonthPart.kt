package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Месяц больничного: пропущено [missed] из [lessons], цена месяца и сумма к возврату. */
@Serializable
data class SickMonthPart(
    val month: String = "",
    val missed: Int? = null,
    val lessons: Int? = null,
    @Serializable(with = MoneyNumber::class) val price: Double? = null,
    @Serializable(with = MoneyNumber::class) val amount: Double? = null,
    @SerialName("group_name") val groupName: String? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Таблица оплат: месяцы, строки спортсменов, кто не платил сейчас и долг до первого месяца. */
@Serializable
data class MoneyMatrix(
    val months: List<String> = emptyList(),
    val items: List<MoneyRow> = emptyList(),
    @SerialName("unpaid_now") val unpaidNow: List<String>? = null,
    val before: MoneyBefore? = null,
)

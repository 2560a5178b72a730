package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Период и необязательная сумма первого месяца. */
@Serializable
data class FirstMonthExisting(
    val period: String,
    val amount: Double? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Поступившие оплаты (поле `total`). */
@Serializable
data class MoneyPaid(
    @Serializable(with = MoneyNumber::class) val total: Double = 0.0,
)

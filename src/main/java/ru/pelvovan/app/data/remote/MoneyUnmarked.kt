package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на снятие отметки об оплате: сколько записей удалено и на какую сумму. */
@Serializable
data class MoneyUnmarked(
    val removed: Int = 0,
    @Serializable(with = MoneyNumber::class) val amount: Double = 0.0,
)

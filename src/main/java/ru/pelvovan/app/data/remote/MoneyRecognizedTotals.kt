package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Итоги: количество, сумма, забронированная сумма и разбивка по способам. */
@Serializable
data class MoneyRecognizedTotals(val count: Int = 0, @Serializable(MoneyNumber::class) val amount: Double = 0.0, @Serializable(MoneyNumber::class) val booked: Double = 0.0, val via: MoneyRecognizedVia = MoneyRecognizedVia())

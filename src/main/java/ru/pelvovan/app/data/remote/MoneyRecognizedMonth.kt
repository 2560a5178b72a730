package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Месяц: название, сумма, сумма словами и тон. */
@Serializable
data class MoneyRecognizedMonth(val month: String = "", @Serializable(MoneyNumber::class) val amount: Double = 0.0, val words: String = "", val tone: String = "ok")

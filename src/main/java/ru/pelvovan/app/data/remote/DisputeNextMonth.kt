package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Сведения о месяце, следующем за спорным. */
@Serializable
data class DisputeNextMonth(
    /** Следующий месяц. */
    val period: String,
    /** Размер за следующий месяц (или null — не задан). */
    val own: Double? = null,
    /** Признак счёта следующего месяца. */
    val receipt: Boolean = false,
    /** Сумма счёта следующего месяца; по умолчанию 0. */
    val paid: Double = 0.0,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** День недели сетки: дата и номер дня (1 — понедельник). */
@Serializable
data class PoolWeekDay(
    val date: String,
    val weekday: Int = 0,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** [analytics] Сейчас: счётчики спортсменов, записей, групп и мест. */
@Serializable
data class AnalyticsNow(
    val athletes: Int = 0,
    val enrolled: Int = 0,
    val groups: Int = 0,
    val capacity: Int = 0,
    val free: Int = 0,
)

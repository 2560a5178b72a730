package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тело запроса со ссылкой на календарь занятости. */
@Serializable
data class BusyCalendarRequest(
    val url: String,
)

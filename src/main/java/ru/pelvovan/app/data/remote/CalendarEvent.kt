package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Событие из другого календаря тренера. Times stay unparsed strings.
 */
@Serializable
data class CalendarEvent(
    val date: String = "",
    @SerialName("starts_at") val startsAt: String = "",
    @SerialName("ends_at") val endsAt: String = "",
    @SerialName("all_day") val allDay: Boolean = false,
    val title: String? = null,
    val calendar: String = "",
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ссылка на календарь тренера. */
@Serializable
data class CoachCalendarLink(
    val url: String,
    @SerialName("last_read_at") val lastReadAt: String? = null,
)

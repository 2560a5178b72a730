package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Календарь занятости тренера. */
@Serializable
data class CoachBusyCalendar(
    val id: String,
    val title: String = "",
    val status: String = "",
    @SerialName("events_count") val eventsCount: Int = 0,
    @SerialName("last_sync_at") val lastSyncAt: String? = null,
    @SerialName("last_error") val lastError: String? = null,
)

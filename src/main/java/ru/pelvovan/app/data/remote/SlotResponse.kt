/*
 * Holds the decoded JSON reply to a slot operation, with counts of sessions created, removed and
 * notified.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults, so ok reads true and counts zero.
 */
@Serializable
data class SlotResponse(
    val id: String? = null,
    val ok: Boolean = true,
    @SerialName("sessions_created") val sessionsCreated: Int = 0,
    @SerialName("sessions_removed") val sessionsRemoved: Int = 0,
    val notified: Int = 0,
)

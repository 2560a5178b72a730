/*
 * Serializable record tying an athlete ID to a session ID, with snake_case JSON keys mapped to
 * Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; athleteId, sessionId, status and kind have
 * none, so they are required.
 */
@Serializable
data class RegisterMark(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("session_id") val sessionId: String,
    val status: String,
    val kind: String,
    @SerialName("coach_comment") val coachComment: String? = null,
    val warned: Boolean = false,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
    val excused: Boolean = false,
    @SerialName("restored_on") val restoredOn: String? = null,
    @SerialName("restore_booked_on") val restoreBookedOn: String? = null,
)

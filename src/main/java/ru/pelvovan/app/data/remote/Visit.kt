package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка журнала посещений. */
@Serializable
data class Visit(
    @SerialName("booking_id") val bookingId: String,
    val kind: String,
    val status: String,
    @SerialName("warned_at") val warnedAt: String? = null,
    @SerialName("warn_reason") val warnReason: String? = null,
    @SerialName("late_minutes") val lateMinutes: Int? = null,
    @SerialName("coach_comment") val coachComment: String? = null,
    @SerialName("session_id") val sessionId: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("session_status") val sessionStatus: String,
    @SerialName("coach_note") val coachNote: String? = null,
    @SerialName("group_name") val groupName: String,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("substituted_from") val substitutedFrom: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String,
    val lane: Int? = null,
    @SerialName("cancel_reason") val cancelReason: String? = null,
    @SerialName("moved_from") val movedFrom: String? = null,
)

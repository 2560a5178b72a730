/*
 * Holds one staff member's row from a JSON staff board, mapping snake_case keys to camelCase
 * properties and nesting the current session as a StaffBoardSession.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only coach_id must be present; an absent key takes the listed default, so counts read as 0, name
 * and phone as empty strings, and optional fields as null. Rates arrive as strings, not numbers.
 */
@Serializable
data class StaffBoardMember(
    @SerialName("coach_id") val coachId: String,
    val name: String = "",
    val phone: String = "",
    @SerialName("rate_per_session") val ratePerSession: String? = null,
    @SerialName("rate_per_attendee") val ratePerAttendee: String? = null,
    @SerialName("phone_note") val phoneNote: String? = null,
    @SerialName("shift_started_at") val shiftStartedAt: String? = null,
    @SerialName("current_session") val currentSession: StaffBoardSession? = null,
    @SerialName("sessions_today") val sessionsToday: Int = 0,
    @SerialName("groups_count") val groupsCount: Int = 0,
    @SerialName("attendance_rate") val attendanceRate: Int? = null,
    val rating: Double? = null,
    @SerialName("open_complaints") val openComplaints: Int = 0,
    @SerialName("canceled_30d") val canceled30d: Int = 0,
)

/*
 * Holds one weekly pool session as decoded from snake_case JSON by kotlinx.serialization, and
 * exposes three derived flags for its canceled, moved and substituted states.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sessionId, date, weekday, startTime, groupId and groupName have no default, so a payload
 * missing any of them fails to decode, while every other absent key takes its default.
 */
@Serializable
data class PoolWeekItem(
    @SerialName("session_id") val sessionId: String,
    @SerialName("slot_id") val slotId: String? = null,
    val date: String,
    val weekday: Int,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String? = null,
    val kind: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    val lane: Int? = null,
    val span: Int = 1,
    val status: String = "planned",                 // planned | canceled
    @SerialName("cancel_reason") val cancelReason: String? = null,
    val capacity: Int = 0,
    val booked: Int = 0,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    val discipline: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("coach_mark") val coachMark: String? = null,
    @SerialName("substituted_from_id") val substitutedFromId: String? = null,
    @SerialName("substituted_from_last_name") val substitutedFromLastName: String? = null,
    @SerialName("substituted_from") val substitutedFrom: String? = null,
    @SerialName("moved_from") val movedFrom: String? = null,
    @SerialName("moved_from_label") val movedFromLabel: String? = null,
    @SerialName("move_reason") val moveReason: String? = null,
    val started: Boolean = false,
) {
    // Matches the exact string only, so an unknown or differently cased status such as "Canceled"
    // counts as not canceled.
    val canceled: Boolean get() = status == "canceled"
    // Reads movedFrom alone, not movedFromLabel; a blank value like " " yields false.
    val moved: Boolean get() = !movedFrom.isNullOrBlank()
    // Keyed on the substitutedFrom text, so a substitutedFromId without it still reads as not
    // substituted.
    val substituted: Boolean get() = !substitutedFrom.isNullOrBlank()
}

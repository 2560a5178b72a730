/*
 * Holds one session record decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * to properties through @SerialName and keeping the move target, move reason and coach name as
 * optional fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys that are absent decode to their defaults: null, a span of 1 or a status of "planned".
 * Decoding fails if sessionId, groupId, groupName, date, weekday or startTime is missing, because
 * these have no default.
 */
@Serializable
data class PoolWeekMovedAway(
    @SerialName("session_id") val sessionId: String,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    val lane: Int? = null,
    val span: Int = 1,
    val status: String = "planned",
    @SerialName("cancel_reason") val cancelReason: String? = null,
    val date: String,
    val weekday: Int,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String? = null,
    val kind: String? = null,
    @SerialName("moved_to") val movedTo: String? = null,
    @SerialName("moved_to_date") val movedToDate: String? = null,
    @SerialName("moved_to_label") val movedToLabel: String? = null,
    @SerialName("move_reason") val moveReason: String? = null,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
)

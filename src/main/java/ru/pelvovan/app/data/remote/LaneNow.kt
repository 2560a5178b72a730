/*
 * Carries one lane's current session decoded from JSON, mapping snake_case keys onto properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only session_id must be present; other absent keys take the defaults, such as span 1, and times
 * stay unparsed strings or null.
 */
@Serializable
data class LaneNow(
    val lane: Int? = null,
    val span: Int = 1,
    @SerialName("session_id") val sessionId: String,
    @SerialName("group_name") val groupName: String? = null,
    val capacity: Int = 0,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
    val booked: Int = 0,
    val present: Int = 0
)

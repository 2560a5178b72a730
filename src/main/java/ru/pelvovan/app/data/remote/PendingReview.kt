/*
 * Decodes one session and athlete pairing from JSON, with each SerialName mapping a snake_case key
 * to a camelCase property.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * startsAt stays a raw string, so nothing here parses it as a date.
 */
@Serializable
data class PendingReview(
    @SerialName("session_id") val sessionId: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("group_name") val groupName: String,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String,
)

/*
 * Pairs an athlete with a session, serialized under the snake_case keys athlete_id and session_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MakeupRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("session_id") val sessionId: String,
)

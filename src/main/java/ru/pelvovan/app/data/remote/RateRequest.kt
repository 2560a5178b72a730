/*
 * Serializable request body carrying an integer rating and optional text for a session, with an
 * optional athlete id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The session_id and athlete_id JSON keys map to the camelCase properties; athleteId and text may
 * be left out.
 */
@Serializable
data class RateRequest(
    @SerialName("session_id") val sessionId: String,
    @SerialName("athlete_id") val athleteId: String? = null,
    val rating: Int,
    val text: String? = null,
)

/*
 * Serializable body carrying one athlete id, encoded under the name athlete_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatToCoachRequest(
    @SerialName("athlete_id") val athleteId: String,
)

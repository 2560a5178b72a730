/*
 * Request body naming the athlete to sign up, serialized under the key athlete_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventSignupRequest(
    @SerialName("athlete_id") val athleteId: String
)

/*
 * Serializable request body pairing a kind with athlete ids, encoded under the athlete_ids key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandledRequest(
    val kind: String,
    @SerialName("athlete_ids") val athleteIds: List<String>,
)

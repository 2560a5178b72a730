/*
 * Serializable reminder request: a kind string plus athlete IDs, encoded in JSON under
 * athlete_ids.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemindRequest(
    val kind: String,
    @SerialName("athlete_ids") val athleteIds: List<String>,
)

/*
 * Request body holding one athlete id, serialized under the JSON key athlete_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SameChildRequest(@SerialName("athlete_id") val athleteId: String)

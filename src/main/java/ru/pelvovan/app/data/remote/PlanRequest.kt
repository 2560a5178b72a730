/*
 * Pairs an athlete with a slot; both ids are required and encode as athlete_id and slot_id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlanRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("slot_id") val slotId: String,
)

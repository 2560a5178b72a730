/*
 * Holds the request body for a lane booking, serialized to JSON with kotlinx.serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the properties has a default, so every value must be given. The SerialName annotations
 * turn camelCase names into snake_case keys, and guestsCount goes out as a string.
 */
@Serializable
data class LaneBookingBody(
    val title: String, val discipline: String,
    @SerialName("lanes_count") val lanesCount: Int,
    val date: String, val until: String,
    val slots: List<LaneSlot>,
    @SerialName("coach_id") val coachId: String,
    @SerialName("group_ids") val groupIds: List<String>,
    @SerialName("athlete_ids") val athleteIds: List<String>,
    val guests: String, @SerialName("guests_count") val guestsCount: String
)

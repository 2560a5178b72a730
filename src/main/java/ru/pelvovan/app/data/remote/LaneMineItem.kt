/*
 * Holds one booking record decoded from JSON, mapping snake_case keys such as day_id onto
 * camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if day_id, booking_id, date or athlete_id is missing; any other absent key
 * becomes empty text, or null for coach_name.
 */
@Serializable
data class LaneMineItem(
    @SerialName("day_id") val dayId: String,
    @SerialName("booking_id") val bookingId: String,
    val date: String,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    val title: String = "",
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String = "",
    @SerialName("lanes_text") val lanesText: String = "",
    @SerialName("day_text") val dayText: String = "",
)

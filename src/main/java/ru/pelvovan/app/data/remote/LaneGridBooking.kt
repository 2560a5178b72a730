/*
 * Holds one lane booking decoded by kotlinx.serialization, which maps snake_case JSON keys onto
 * these properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first five properties have no default, so decoding fails if their keys are missing; the rest
 * fall back to empty, null, false or 0, and dates and times stay unparsed strings.
 */
@Serializable
data class LaneGridBooking(
    @SerialName("booking_id") val bookingId: String,
    @SerialName("day_id") val dayId: String,
    val date: String,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String,
    val lanes: List<Int> = emptyList(),
    val discipline: String? = null,
    @SerialName("coach_mark") val coachMark: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    val mine: Boolean = false,
    val title: String? = null,
    val kids: Int = 0,
    val guests: String? = null,
)

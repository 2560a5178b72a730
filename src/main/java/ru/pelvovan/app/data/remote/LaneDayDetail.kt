/*
 * Decoded payload for one lane day: booking, day info, roster rows and a can_mark flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the JSON has no roster or can_mark, they decode as an empty list and false.
 */
@Serializable
data class LaneDayDetail(
    val booking: LaneBooking,
    val day: LaneDayInfo,
    val roster: List<LaneRosterRow> = emptyList(),
    @SerialName("can_mark") val canMark: Boolean = false,
)

/*
 * Holds one day's pool lane data decoded from JSON by kotlinx.serialization, including its lane
 * items, closures, marks and bookings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only day is required, so a missing key takes its default, such as four lanes, and horizon_to
 * maps to horizonTo.
 */
@Serializable
data class PoolLanesResponse(
    val day: String,
    val today: String = "",
    @SerialName("horizon_to") val horizonTo: String? = null,
    val lanes: Int = 4,
    val items: List<PoolLanesItem> = emptyList(),
    val closures: List<PoolWeekClosure> = emptyList(),
    val marks: List<PoolLanesMark> = emptyList(),
    val bookings: List<LaneGridBooking> = emptyList(),
)

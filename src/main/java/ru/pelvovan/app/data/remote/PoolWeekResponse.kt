/*
 * Holds a decoded weekly response: a required from/to range plus optional lists of days, items,
 * moved-away entries, closures and bookings.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only from and to lack defaults, so JSON without the other keys still decodes; lanes then falls
 * back to 4, and horizon_to and moved_away map from snake_case keys.
 */
@Serializable
data class PoolWeekResponse(
    val from: String,
    val to: String,
    val today: String? = null,
    @SerialName("horizon_to") val horizonTo: String? = null,
    val lanes: Int = 4,
    val days: List<PoolWeekDay> = emptyList(),
    val items: List<PoolWeekItem> = emptyList(),
    @SerialName("moved_away") val movedAway: List<PoolWeekMovedAway> = emptyList(),
    val closures: List<PoolWeekClosure> = emptyList(),
    val bookings: List<LaneGridBooking> = emptyList(),
)

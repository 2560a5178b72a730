/*
 * Serializable wrapper around a list of LaneBooking items.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing items key decodes to an empty list.
 */
@Serializable
data class LaneBookingList(
    val items: List<LaneBooking> = emptyList(),
)

/*
 * Serializable calendar of rooms and bookings, with its from and to bounds kept as plain strings
 * that default to empty.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaCalendar(
    val from: String = "",
    val to: String = "",
    val rooms: List<SaunaRoomRef> = emptyList(),
    val items: List<SaunaBooking> = emptyList(),
)

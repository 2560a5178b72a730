/*
 * Holds a list of sauna bookings plus flags; every field has a default, so absent keys still
 * decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SaunaRequestList(
    val items: List<SaunaBooking> = emptyList(),
    val new: Int = 0,
    val prepay: Boolean = false,
)

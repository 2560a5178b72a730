/*
 * Serializable record pairing a group's id with its name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LaneBookingGroupRef(
    val id: String,
    val name: String,
)

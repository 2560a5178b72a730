/*
 * Holds people and seat counts in a kotlinx serializable form; any count missing when decoding
 * defaults to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case keys map to withoutGroup and seatsTaken; the other fields keep their property names.
 */
@Serializable
data class OwnerPeople(
    val clients: Int = 0,
    val athletes: Int = 0,
    val enrolled: Int = 0,
    @SerialName("without_group")
    val withoutGroup: Int = 0,
    val coaches: Int = 0,
    val admins: Int = 0,
    val groups: Int = 0,
    val seats: Int = 0,
    @SerialName("seats_taken")
    val seatsTaken: Int = 0,
)

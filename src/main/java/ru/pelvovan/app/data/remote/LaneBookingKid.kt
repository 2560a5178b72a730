/*
 * Serializable kid entry with optional group name and picked flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * group_name maps to groupName; absent keys take their defaults.
 */
@Serializable
data class LaneBookingKid(
    val id: String,
    val name: String,
    @SerialName("group_name") val groupName: String? = null,
    val picked: Boolean = false,
)

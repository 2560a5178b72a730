/*
 * Serializable request body for a slot: weekday and start time are required, and the other fields
 * default to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SlotRequest(
    val weekday: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("duration_min") val durationMin: Int? = null,
    val lane: Int? = null,
    val share: Boolean? = null,
    val kind: String? = null,
)

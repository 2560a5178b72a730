/*
 * Serializable lane-share option where every field has a default, so decoding accepts input with
 * missing keys; lane falls back to 1 and the other fields to empty values.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LaneShareOption(
    @SerialName("with_slot_id") val withSlotId: String = "",
    val groups: List<String> = emptyList(),
    @SerialName("coach_marks") val coachMarks: List<String> = emptyList(),
    val lane: Int = 1,
    val shared: List<Int> = emptyList(),
)

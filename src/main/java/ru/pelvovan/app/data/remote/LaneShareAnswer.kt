/*
 * Serializable pair of slot identifiers stored under the keys slot_id and with_slot_id; both are
 * required when decoding, since neither has a default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LaneShareAnswer(
    @SerialName("slot_id") val slotId: String,
    @SerialName("with_slot_id") val withSlotId: String,
)

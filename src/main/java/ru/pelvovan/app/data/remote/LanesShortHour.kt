package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One hour that's short of lanes. */
@Serializable
data class LanesShortHour(
    @SerialName("slot_id") val slotId: String = "",
    val `when`: String = "",
    val why: String = "",
    val options: List<LaneShareOption> = emptyList(),
)

/*
 * Decoded lane reply; each field has a default, so omitted JSON keys still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanesResponse(
    val lanes: LanesConfig = LanesConfig(),
    val now: List<LaneNow> = emptyList(),
    val today: List<LaneToday> = emptyList(),
    @SerialName("server_time") val serverTime: String? = null,
)

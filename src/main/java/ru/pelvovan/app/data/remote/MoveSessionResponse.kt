package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ответ на перенос сессии. */
@Serializable
data class MoveSessionResponse(
    val ok: Boolean = true,
    val notified: Int = 0,
    val lane: Int? = null,
    @SerialName("lane_changed") val laneChanged: Boolean = false,
    @SerialName("lane_from") val laneFrom: Int? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на действие с клеткой: id созданной сессии, сколько сессий создано,
 * текущая дорожка участника и признак её смены. Все поля необязательны.
 */
@Serializable
data class CellSlotResponse(
    val id: String? = null,
    @SerialName("sessions_created") val sessionsCreated: Int = 0,
    val lane: Int? = null,
    @SerialName("lane_changed") val laneChanged: Boolean = false,
)

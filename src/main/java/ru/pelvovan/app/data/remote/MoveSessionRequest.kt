package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса на перенос сессии: новое время начала и необязательная причина.
 */
@Serializable
data class MoveSessionRequest(
    @SerialName("starts_at") val startsAt: String,
    val reason: String? = null,
)

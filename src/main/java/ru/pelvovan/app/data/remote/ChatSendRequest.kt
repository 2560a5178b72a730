package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сообщение в ветку чата. Field order matches the positional call in [chatSend].
 */
@Serializable
data class ChatSendRequest(
    val kind: String,
    @SerialName("athlete_id") val athleteId: String? = null,
    val text: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("booking_id") val bookingId: String? = null,
)

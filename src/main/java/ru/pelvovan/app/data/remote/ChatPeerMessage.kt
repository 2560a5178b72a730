package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение в переписке двух тренеров. */
@Serializable
data class ChatPeerMessage(
    val id: String = "",
    val body: String = "",
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Коллеги для переписки и общий счёт непрочитанного. */
@Serializable
data class ChatPeerList(
    val items: List<ChatPeerRow> = emptyList(),
    @SerialName("unread_total") val unreadTotal: Int = 0,
)

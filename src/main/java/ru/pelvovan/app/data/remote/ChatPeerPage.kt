/*
 * Chat page payload; absent fields decode to null, an empty list or zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerPage(
    val partner: ChatPeerRow? = null,
    val items: List<ChatPeerMessage> = emptyList(),
    val unread: Int = 0,
)

/*
 * Decodes a chat thread list; an absent items field becomes an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChatThreadsResponse(
    val items: List<ChatThread> = emptyList(),
)

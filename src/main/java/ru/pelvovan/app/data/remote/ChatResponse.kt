/*
 * Decoded chat reply holding messages, a cleared flag, and coach and kid target lists.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any of these keys still decodes.
 */
@Serializable
data class ChatResponse(
    val items: List<ChatMessage> = emptyList(),
    val cleared: Boolean = false,
    val coaches: List<ChatCoachTarget> = emptyList(),
    val kids: List<ChatCoachTarget> = emptyList(),
)

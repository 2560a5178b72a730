/*
 * Holds one decoded page of support chat messages; fields missing from the payload fall back to an
 * empty list or null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SupportThreadPage(
    val items: List<ChatMessage> = emptyList(),
    val client: SupportClient? = null,
    val thread: SupportThreadStatus? = null,
)

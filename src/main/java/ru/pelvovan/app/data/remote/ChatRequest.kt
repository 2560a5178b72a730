/*
 * Serializable outgoing chat text with an optional attachment id and topic; attachment_id is
 * snake_case.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRequest(
    val text: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    val topic: String? = null,
)

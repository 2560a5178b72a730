/*
 * Holds one chat message decoded from or encoded to JSON by kotlinx.serialization, mapping
 * snake_case keys onto camelCase properties and keeping every timestamp as an unparsed string.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object missing any key still decodes: id, body and createdAt
 * become empty strings, fromStaff becomes false, and the rest become null.
 */
@Serializable
data class ChatMessage(
    val id: String = "",
    val body: String = "",
    @SerialName("from_staff") val fromStaff: Boolean = false,
    @SerialName("author_name") val authorName: String? = null,
    val author: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("acked_at") val ackedAt: String? = null,
    @SerialName("forwarded_at") val forwardedAt: String? = null,
    @SerialName("forwarded_to") val forwardedTo: String? = null,
    val context: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
)

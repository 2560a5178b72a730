/*
 * Holds a support question's text and optional attachment IDs, serialized with snake_case JSON
 * keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both attachment fields default to null, so a text-only question needs only text.
 */
@Serializable
data class SupportAskRequest(
    val text: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("attachment_ids") val attachmentIds: List<String>? = null,
)

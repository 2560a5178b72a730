/*
 * Reply payload carrying required text and an optional list of attachment IDs, which is serialized
 * under the key attachment_ids.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportReplyRequest(
    val text: String,
    @SerialName("attachment_ids")
    val attachmentIds: List<String>? = null,
)

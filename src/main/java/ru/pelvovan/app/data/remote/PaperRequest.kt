/*
 * Pairs a kind with a required attachment id, serialized under the attachment_id key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaperRequest(
    val kind: String,
    @SerialName("attachment_id") val attachmentId: String,
)

/*
 * Receipt record decoded by kotlinx.serialization, with the attachment keys read from snake_case
 * JSON names.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both attachment ids default to null, so the JSON may leave them out.
 */
@Serializable
data class LastReceipt(
    val id: String,
    val period: String,
    val amount: Double,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null
)

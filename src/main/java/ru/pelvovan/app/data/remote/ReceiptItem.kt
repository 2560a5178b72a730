/*
 * Holds one receipt record for kotlinx.serialization, with SerialName mapping snake_case JSON keys
 * onto the properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, period and amount have no defaults, so decoding fails when any is absent; other missing
 * keys become null, or false for paid.
 */
@Serializable
data class ReceiptItem(
    val id: String,
    val period: String,
    val amount: Double,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val paid: Boolean = false,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    val received: Double? = null,
    val owed: Double? = null,
    val breakdown: ReceiptBreakdown? = null,
    @SerialName("paid_in") val paidIn: String? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Signup of an athlete to an event.
 */
@Serializable
data class EventSignup(
    @SerialName("athlete_id") val athleteId: String,
    val name: String,
    /** Payment time, `null` if absent. */
    @SerialName("paid_at") val paidAt: String? = null,
    /** Id of the QR attachment, `null` if absent. */
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null,
)

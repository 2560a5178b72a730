package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Квитанция месяца с необязательными вложениями: основной файл и QR-картинка. */
@Serializable
data class MonthReceipt(
    val id: String,
    val period: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null
)

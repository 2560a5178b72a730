package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Запрос справки для спортсмена (`athlete_id`).
 *
 * Вложение передаётся через `attachment_id` или `file_url`;
 * `issued_on`/`absent_*` — даты из справки.
 */
@Serializable
data class CertificateRequest(
    @SerialName("athlete_id") val athleteId: String,
    val kind: String,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("file_url") val fileUrl: String? = null,
    @SerialName("issued_on") val issuedOn: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
)

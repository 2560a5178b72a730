package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Справка в очереди сотрудника: заявка с данными ученика,
 * проверки и контактным телефоном.
 */
@Serializable
data class StaffCertificate(
    val id: String,
    val kind: String,
    val status: String = "pending",
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("issued_on") val issuedOn: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("auto_approved") val autoApproved: Boolean? = null,
    /** Контактный телефон по заявке. */
    @SerialName("contact_phone") val contactPhone: String? = null,
    val resolution: String? = null,
    @SerialName("recalc_receipts") val recalcReceipts: RecalcReceiptsMark? = null,
) {
    /** Та же справка в виде обычной [Certificate]. */
    fun asCertificate() = Certificate(
        id = id,
        kind = kind,
        status = status,
        attachmentId = attachmentId,
        issuedOn = issuedOn,
        validTo = validTo,
        absentFrom = absentFrom,
        absentTo = absentTo,
        reviewNote = reviewNote,
        athleteName = athleteName,
        athleteId = athleteId,
        reviewedAt = reviewedAt,
        reviewedByName = reviewedByName,
        contactPhone = contactPhone,
    )
}

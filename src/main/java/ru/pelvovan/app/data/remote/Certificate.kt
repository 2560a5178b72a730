package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Медсправка. */
@Serializable
data class Certificate(
    val id: String,
    val kind: String,
    val status: String = "pending",
    val reading: CertReadingHint? = null,
    @SerialName("file_url") val fileUrl: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("issued_on") val issuedOn: String? = null,
    @SerialName("valid_to") val validTo: String? = null,
    @SerialName("absent_from") val absentFrom: String? = null,
    @SerialName("absent_to") val absentTo: String? = null,
    @SerialName("review_note") val reviewNote: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("missed_in_period") val missedInPeriod: Int? = null,
    @SerialName("mon_fri") val monFri: Boolean? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)

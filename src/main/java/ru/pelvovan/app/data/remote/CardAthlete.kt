/*
 * Describes one athlete entry decoded from JSON with kotlinx.serialization, where the @SerialName
 * annotations map snake_case keys such as account_no or birth_year onto Kotlin property names.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name must be present in the input, because every other property has a default value.
 * A missing key therefore decodes to null, to false for manual and owner_closed, or to an empty
 * list for anketa_missing, and decoding does not fail.
 */
@Serializable
data class CardAthlete(
    val id: String,
    val name: String,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    @SerialName("photo_consent") val photoConsent: Boolean? = null,
    @SerialName("photo_consent_at") val photoConsentAt: String? = null,
    val manual: Boolean = false,
    @SerialName("anketa_missing") val anketaMissing: List<String> = emptyList(),
    @SerialName("added_by") val addedBy: AddedBy? = null,
    @SerialName("archived_at") val archivedAt: String? = null,
    @SerialName("archived_group_name") val archivedGroupName: String? = null,
    @SerialName("owner_closed") val ownerClosed: Boolean = false,
)

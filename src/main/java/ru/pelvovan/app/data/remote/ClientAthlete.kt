/*
 * Holds one athlete record decoded by kotlinx.serialization; snake_case wire keys map to camelCase
 * properties through SerialName, and nested objects decode into their own serializable types.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; every other property has a default, so a missing key yields null,
 * false or an empty list. The validity dates stay unparsed strings.
 */
@Serializable
data class ClientAthlete(
    val id: String,
    val name: String,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("account_no") val accountNo: Int? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("customer_phone") val customerPhone: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("coach_short") val coachShort: String? = null,
    @SerialName("sub_valid_to") val subValidTo: String? = null,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    val manual: Boolean = false,
    @SerialName("anketa_missing") val anketaMissing: List<String> = emptyList(),
    @SerialName("added_by") val addedBy: AddedBy? = null,
)

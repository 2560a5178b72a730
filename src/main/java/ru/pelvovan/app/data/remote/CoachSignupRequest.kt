/*
 * Describes a coach signup request body whose snake_case JSON keys map onto camelCase properties,
 * with every field nullable and defaulting to null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because each default is null, kotlinx.serialization omits unset fields from the encoded JSON
 * unless the Json instance enables encodeDefaults, and decoding tolerates missing keys.
 */
@Serializable
data class CoachSignupRequest(
    val phone: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("child_last_name") val childLastName: String? = null,
    @SerialName("child_first_name") val childFirstName: String? = null,
    @SerialName("child_middle_name") val childMiddleName: String? = null,
    @SerialName("birth_date") val birthDate: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("consent_pd") val consentPd: Boolean? = null,
    val comment: String? = null,
    @SerialName("start_date") val startDate: String? = null,
)

/*
 * Describes the JSON body for registering a new client, with snake_case keys mapped onto Kotlin
 * properties through kotlinx.serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The birth year, names, phone and personal-data consent are required; the rest default to null
 * and, with default Json settings, are left out of the encoded output.
 */
@Serializable
data class NewClientRequest(
    @SerialName("birth_year") val birthYear: Int,
    @SerialName("last_name") val lastName: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("middle_name") val middleName: String? = null,
    val phone: String,
    @SerialName("parent_first_name") val parentFirstName: String? = null,
    @SerialName("parent_last_name") val parentLastName: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("consent_pd") val consentPd: Boolean,
    val comment: String? = null,
    val twin: String? = null,
)

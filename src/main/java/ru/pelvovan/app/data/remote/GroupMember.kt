/*
 * Models one group member decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * onto camelCase properties and deriving a full name from the name parts.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name must be present in the JSON; any other missing key falls back to null, or to
 * false for birthday.
 */
@Serializable
data class GroupMember(
    val id: String,
    val name: String,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
    val birthday: Boolean = false,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_id") val contactId: String? = null,
    @SerialName("sub_valid_to") val subValidTo: String? = null,
    @SerialName("lessons_left") val lessonsLeft: Int? = null,
    @SerialName("cert_valid_to") val certValidTo: String? = null,
    @SerialName("cert_required") val certRequired: Boolean? = null,
    val cleared: Boolean? = null,
    @SerialName("health_status") val healthStatus: String? = null,
    @SerialName("pay_status") val payStatus: String? = null,
) {
    /**
     * This has no backing field, so it is recomputed through kidFullName on each read and is not
     * serialized.
     */
    val fullName: String get() = kidFullName(name, middleName)
}

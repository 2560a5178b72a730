/*
 * Defines a serializable payload with all fields nullable; the @SerialName annotations map the
 * camelCase properties to snake_case keys, and the other properties keep their own names.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a caller can build an instance setting only the fields it
 * needs; whether null or default-valued fields are written out depends on the serialization
 * format's settings.
 */
@Serializable
data class SignupPayload(
    @SerialName("birth_year") val birthYear: Int? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("middle_name") val middleName: String? = null,
    @SerialName("parent_name") val parentName: String? = null,
    val phone: String? = null,
    val period: String? = null,
    val amount: Int? = null,
    @SerialName("new_amount") val newAmount: Double? = null,
    val closed: Boolean? = null,
    val makeup: Int? = null,
    val lessons: Int? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("guardian_request") val guardianRequest: String? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса с данными ребёнка.
 */
@Serializable
data class GuardianAskBody(
    @SerialName("child_last_name") val childLastName: String? = null,
    @SerialName("child_first_name") val childFirstName: String? = null,
    @SerialName("child_middle_name") val childMiddleName: String? = null,
    @SerialName("child_birth_date") val childBirthDate: String? = null,
    @SerialName("request_id") val requestId: String? = null,
)

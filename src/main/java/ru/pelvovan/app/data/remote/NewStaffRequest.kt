package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Новый сотрудник: основная роль [role] и все роли [roles]. */
@Serializable
data class NewStaffRequest(
    val phone: String,
    @SerialName("last_name") val lastName: String,
    @SerialName("first_name") val firstName: String,
    @SerialName("middle_name") val middleName: String? = null,
    val role: String,
    val roles: List<String> = emptyList(),
)

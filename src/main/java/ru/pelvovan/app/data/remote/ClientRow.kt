package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Клиент (родитель) в списке: аккаунт, его спортсмены и семья. Only id is required.
 */
@Serializable
data class ClientRow(
    val id: String,
    val phone: String = "",
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val athletes: List<ClientAthlete>? = null,
    val family: List<FamilyMember> = emptyList(),
)

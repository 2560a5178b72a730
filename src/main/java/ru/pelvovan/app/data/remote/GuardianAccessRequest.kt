package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Просьба другого родителя дать доступ к спортсмену. */
@Serializable
data class GuardianAccessRequest(
    val id: String,
    @SerialName("athlete_id") val athleteId: String,
    val name: String? = null,
    val phone: String? = null,
    val text: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)

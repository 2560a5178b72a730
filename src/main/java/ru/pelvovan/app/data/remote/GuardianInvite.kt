package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Приглашение второго родителя, ждущее ответа. */
@Serializable
data class GuardianInvite(
    val id: String,
    @SerialName("athlete_id") val athleteId: String,
    val name: String? = null,
    val phone: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)

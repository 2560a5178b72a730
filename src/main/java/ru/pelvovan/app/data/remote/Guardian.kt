package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Второй родитель, который видит спортсмена. */
@Serializable
data class Guardian(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("user_id") val userId: String = "",
    val name: String? = null,
    val phone: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)

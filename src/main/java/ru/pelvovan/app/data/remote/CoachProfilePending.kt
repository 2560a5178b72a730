package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Заявка на модерации. */
@Serializable
data class CoachProfilePending(
    val id: String,
    val data: CoachProfileData = CoachProfileData(),
    @SerialName("created_at") val createdAt: String? = null,
)

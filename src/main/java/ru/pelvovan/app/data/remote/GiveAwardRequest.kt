package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса на выдачу награды спортсмену. */
@Serializable
data class GiveAwardRequest(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("session_id") val sessionId: String? = null,
    val kind: String,
    val reason: String? = null,
    val tier: String? = null,
    val note: String? = null,
)

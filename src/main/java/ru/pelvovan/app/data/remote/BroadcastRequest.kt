package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Массовая рассылка сообщения.
 * target по умолчанию "list", получатели передаются в athlete_ids.
 */
@Serializable
data class BroadcastRequest(
    val target: String = "list",
    @SerialName("athlete_ids") val athleteIds: List<String>,
    val text: String,
)

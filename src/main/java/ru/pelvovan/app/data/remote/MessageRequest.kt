package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Запрос на отправку личного сообщения. Адресат задаётся `target`
 * вместе с необязательными `group_id` и `athlete_id`.
 */
@Serializable
data class MessageRequest(
    val target: String,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    val text: String,
)

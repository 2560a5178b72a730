package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса на отправку сообщения в поддержку. */
@Serializable
data class SupportWriteRequest(
    val to: String,
    @SerialName("user_id") val userId: String? = null,
    val text: String,
)

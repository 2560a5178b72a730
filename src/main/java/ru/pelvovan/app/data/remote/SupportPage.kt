package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Страница диалога поддержки. items — сообщения страницы, cleared — история
 *  очищена, unread — счётчик непрочитанных. status, status_words и status_at —
 *  необязательные поля статуса. */
@Serializable
data class SupportPage(
    val items: List<ChatMessage> = emptyList(),
    val cleared: Boolean = false,
    val unread: Int = 0,
    val status: String? = null,
    @SerialName("status_words") val statusWords: String? = null,
    @SerialName("status_at") val statusAt: String? = null,
)

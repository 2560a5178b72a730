package ru.pelvovan.app.ui.common

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ChatMessage

/** Состояние собственного чата поддержки. */
data class OwnSupportState(
    val unread: Int = 0,
    /** Лента сообщений чата. */
    val feed: List<ChatMessage> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val sending: Boolean = false,
    val sent: Boolean = false,
    /** Последняя отправка упала с приложенным файлом. */
    val sendFailedWithFile: Boolean = false,
    /** Открытый файл вложения. */
    val viewing: ViewedFile? = null,
    /** Сообщение об успехе/ошибке. null = не показывать. */
    val message: String? = null,
    // Статус подтверждения участия; statusWords — его текст, statusAt — время.
    val status: String? = null,
    val statusWords: String? = null,
    val statusAt: String? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ notifications/max/link: url (по умолчанию пусто). */
@Serializable
data class MaxBotLink(
    val url: String = "",
)

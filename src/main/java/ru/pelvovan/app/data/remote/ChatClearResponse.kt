package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на очистку чата — сколько реплик скрыто. */
@Serializable
data class ChatClearResponse(
    val ok: Boolean = true,
    val hidden: Int = 0,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ветка «тренер — администрация». */
@Serializable
data class ChatStaffPage(
    val items: List<ChatMessage> = emptyList(),
    val cleared: Boolean = false,
    val waiting: Int = 0,
)

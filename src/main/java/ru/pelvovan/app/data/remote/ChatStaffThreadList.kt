package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ветки тренеров у администрации. */
@Serializable
data class ChatStaffThreadList(val items: List<ChatStaffThread> = emptyList())

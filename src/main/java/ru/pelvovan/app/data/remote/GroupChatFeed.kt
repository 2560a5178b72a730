package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Снимок «чата с тренером». */
@Serializable
data class GroupChatFeed(
    val group: GroupChatInfo? = null,
    val items: List<GroupChatMessage> = emptyList(),
)

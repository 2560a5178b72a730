package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Реплики ветки чата и признак её очистки. */
@Serializable
data class ChatBranchPage(
    val items: List<ChatMessage> = emptyList(),
    val cleared: Boolean = false,
)

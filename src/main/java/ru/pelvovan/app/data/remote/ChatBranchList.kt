package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Список веток чата. */
@Serializable
data class ChatBranchList(
    val items: List<ChatBranch> = emptyList(),
)

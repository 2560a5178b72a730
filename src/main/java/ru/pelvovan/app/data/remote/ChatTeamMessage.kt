package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение в общей комнате персонала. */
@Serializable
data class ChatTeamMessage(
    val id: String = "",
    val body: String = "",
    val mine: Boolean = false,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("author_role") val authorRole: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Группа, в чате которой пользователь. */
@Serializable
data class GroupChatInfo(
    val id: String = "",
    val name: String = "",
    val label: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
)

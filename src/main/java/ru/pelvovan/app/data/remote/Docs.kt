package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сводка счётчиков по документам. */
@Serializable
data class Docs(
    @SerialName("certs_pending") val certsPending: Int = 0,
    @SerialName("certs_attention") val certsAttention: Int = 0,
    @SerialName("questions_waiting") val questionsWaiting: Int = 0,
    @SerialName("staff_waiting") val staffWaiting: Int = 0,
    // непрочитанные сообщения командной группы
    @SerialName("team_unread") val teamUnread: Int = 0,
    // число своих групп
    @SerialName("own_groups") val ownGroups: Int = 0,
    // группы с непрочитанными сообщениями
    @SerialName("groups_unread") val groupsUnread: Int = 0,
)

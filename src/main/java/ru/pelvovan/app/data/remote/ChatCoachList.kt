package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Диалоги тренера с родителями. */
@Serializable
data class ChatCoachList(val items: List<ChatCoachRow> = emptyList())

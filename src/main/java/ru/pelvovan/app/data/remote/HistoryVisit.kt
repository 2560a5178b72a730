package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись истории посещений. */
@Serializable
data class HistoryVisit(
    val id: String,
    val kind: String = "",
    val status: String,
    @SerialName("coach_comment") val coachComment: String? = null,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("coach_note") val coachNote: String? = null,
    /** Отметки, выданные за это посещение. */
    val awards: List<AwardMark> = emptyList(),
    val warned: Boolean = false,
    /** Тренировка этой записи отменена. */
    @SerialName("session_canceled") val sessionCanceled: Boolean? = null,
)

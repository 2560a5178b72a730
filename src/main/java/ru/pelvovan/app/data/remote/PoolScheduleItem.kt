package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Постоянное занятие в расписании бассейна; lane — дорожка,
 * span — смежных дорожек разом.
 */
@Serializable
data class PoolScheduleItem(
    @SerialName("slot_id") val slotId: String,
    val weekday: Int,
    @SerialName("start_time") val startTime: String,
    /** Реальное начало урока, если передано. */
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("end_time") val endTime: String? = null,
    val kind: String? = null,
    val lane: Int? = null,
    val span: Int = 1,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    @SerialName("coach_last_name") val coachLastName: String? = null,
    /** Имя тренера. */
    @SerialName("coach_name") val coachName: String? = null,
    /** Отметка тренера. */
    @SerialName("coach_mark") val coachMark: String? = null,
)

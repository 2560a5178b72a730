package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Нагрузка тренера: группы, ученики и занятия за месяц.
 * Число занятий приходит в `lessons_month` или в `sessions_month`.
 */
@Serializable
data class CoachLoad(
    val id: String,
    val name: String,
    val groups: Int = 0,
    val athletes: Int = 0,
    @SerialName("lessons_month") val lessonsMonth: Int = 0,
    @SerialName("sessions_month") val sessionsMonth: Int? = null,
) {
    /** `sessions_month`, если пришло, иначе `lessons_month`. */
    val monthLessons: Int get() = sessionsMonth ?: lessonsMonth
}

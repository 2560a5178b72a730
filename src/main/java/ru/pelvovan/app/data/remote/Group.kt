package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Группа бассейна с расписанием и тренером.
// capacity — лимит записи, enrolled — сколько уже записано.
@Serializable
data class Group(
    val id: String,
    val name: String,
    val level: String? = null,
    val capacity: Int,
    val enrolled: Int = 0,
    @SerialName("age_min") val ageMin: Int? = null,
    @SerialName("age_max") val ageMax: Int? = null,
    val discipline: String? = null,
    @SerialName("lessons_per_month") val lessonsPerMonth: Int? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    val active: Boolean = true,
    // Годы рождения, под которые набирает группа (опц.).
    @SerialName("birth_years") val birthYears: List<Int>? = null,
    // Расписание группы (опц.).
    val slots: List<GroupSlot>? = null,
    val lanes: Int = 1,
    val fits: Boolean? = null,
    val intake: String? = null,
) {
    // Свободные места, не меньше нуля.
    val free: Int get() = (capacity - enrolled).coerceAtLeast(0)
}

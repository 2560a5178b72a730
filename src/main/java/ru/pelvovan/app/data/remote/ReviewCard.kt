package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Отзыв: автор (имя/телефон), атлет, группа и дата занятия, тренер, статус и
 * ответ.
 */
@Serializable
data class ReviewCard(
    val id: String? = null,
    val rating: Int? = null,
    val text: String? = null,
    val sentiment: String? = null,
    val state: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("escalated_at") val escalatedAt: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    @SerialName("author_phone") val authorPhone: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("coach_id") val coachId: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val replied: Boolean? = null,
    val reply: String? = null,
    @SerialName("replied_at") val repliedAt: String? = null,
    @SerialName("replied_by_name") val repliedByName: String? = null,
) {
    /** Отвечен ли отзыв: флаг replied или непустое время ответа. */
    val answered: Boolean get() = replied == true || !repliedAt.isNullOrBlank()
}

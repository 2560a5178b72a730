package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тренер, которому может писать ученик. Необязательные поля могут
 * отсутствовать (`null`).
 */
@Serializable
data class ChatCoachTarget(
    @SerialName("athlete_id") val athleteId: String,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("in_group") val inGroup: Boolean = true,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Строка списка заявок на отсутствие. */
@Serializable
data class CoachAbsenceReport(
    val id: String,
    val status: String = "pending",
    val answered: Boolean = false,
    @SerialName("by_me") val byMe: Boolean = true,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    @SerialName("reviewed_by_name") val reviewedByName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("child_name") val childName: String? = null,
    @SerialName("group_name") val groupName: String? = null,
    val note: String? = null,
    val notes: List<AbsenceNote> = emptyList(),
    val facts: AbsenceFacts? = null,
    val reason: String? = null,
    val outcome: String? = null,
    @SerialName("outcome_title") val outcomeTitle: String? = null,
    val answer: String? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Слот недельного расписания. */
@Serializable
data class PlanSlot(
    @SerialName("slot_id") val slotId: String,
    val weekday: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("duration_min") val durationMin: Int = 45,
    val lane: Int? = null,
    @SerialName("group_id") val groupId: String,
    @SerialName("group_name") val groupName: String,
    @SerialName("coach_name") val coachName: String? = null,
)

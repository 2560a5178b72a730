package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Lesson counters for the owner; missing fields default to 0. */
@Serializable
data class OwnerLessons(
    @SerialName("planned_week") val plannedWeek: Int = 0,
    @SerialName("held_month") val heldMonth: Int = 0,
    @SerialName("visits_month") val visitsMonth: Int = 0,
    @SerialName("missed_month") val missedMonth: Int = 0,
)

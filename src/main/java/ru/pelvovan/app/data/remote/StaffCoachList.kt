package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Справочник тренеров. */
@Serializable
data class StaffCoachList(val items: List<StaffCoach> = emptyList())

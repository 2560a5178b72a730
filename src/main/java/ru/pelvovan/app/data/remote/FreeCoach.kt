package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Тренер + список его занятых слотов. */
@Serializable
data class FreeCoach(
    val id: String,
    val name: String,
    val phone: String? = null,
    val busy: List<BusySlot> = emptyList(),
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Время брони: [weekday] (1 — понедельник) для периодической, null для разовой. */
@Serializable
data class LaneSlot(
    val weekday: Int? = null,
    val start: String = "",
    val end: String = "",
)

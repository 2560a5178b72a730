package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Слот тренировки: день недели и время начала. */
@Serializable
data class PublicSlot(
    val weekday: Int = 0,
    @SerialName("start_time") val startTime: String = "",
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сводка по одному дню бронирования дорожек.
 *
 * @property id идентификатор бронирования.
 * @property date дата дня.
 * @property startTime подпись времени начала (может быть пустой).
 * @property endTime подпись времени конца (может быть пустой).
 * @property lanes номера дорожек.
 * @property lanesText словесная надпись о дорожках.
 * @property dayText краткая подпись дня.
 * @property started `true`, если день начат.
 * @property marked сколько бронирований отмечено.
 * @property came сколько пришло.
 */
@Serializable
data class LaneBookingDayRow(
    val id: String,
    val date: String,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    val lanes: List<Int> = emptyList(),
    @SerialName("lanes_text") val lanesText: String = "",
    @SerialName("day_text") val dayText: String = "",
    val started: Boolean = false,
    val marked: Int = 0,
    val came: Int = 0,
)

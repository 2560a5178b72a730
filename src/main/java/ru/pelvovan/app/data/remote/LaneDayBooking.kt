package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * День брони дорожек в расписании тренера. Only the ids and date are required.
 */
@Serializable
data class LaneDayBooking(
    @SerialName("booking_id") val bookingId: String,
    @SerialName("day_id") val dayId: String,
    val date: String,
    @SerialName("starts_at") val startsAt: String = "",
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    val title: String = "",
    val lanes: List<Int> = emptyList(),
    val groups: List<String> = emptyList(),
    val kids: Int = 0,
    val guests: String? = null,
)

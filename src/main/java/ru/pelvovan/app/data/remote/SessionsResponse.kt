package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Envelope ответа со списком сессий:
 *   - `items` — сессии (обязательное поле);
 *   - `calendar_events` — события календаря; если поля нет, пустой список;
 *   - `lane_bookings` — дневные бронирования дорожки; если поля нет,
 *     пустой список.
 */
@Serializable
data class SessionsResponse(
    val items: List<Session>,
    @SerialName("calendar_events") val calendarEvents: List<CalendarEvent> = emptyList(),
    @SerialName("lane_bookings") val laneBookings: List<LaneDayBooking> = emptyList(),
)

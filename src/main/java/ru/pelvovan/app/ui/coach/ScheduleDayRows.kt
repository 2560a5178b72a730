package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CalendarEvent
import ru.pelvovan.app.data.remote.LaneDayBooking
import ru.pelvovan.app.data.remote.Session

/** A day's roster: sessions, calendar events and lane bookings. */
internal data class ScheduleDayRows(
    val date: String,
    val sessions: List<Session>,
    val events: List<CalendarEvent>,
    val lanes: List<LaneDayBooking>,
) {
    /**
     * True only when all three lists are empty; any single entry makes the day non-empty.
     */
    val empty get() = sessions.isEmpty() && events.isEmpty() && lanes.isEmpty()
}

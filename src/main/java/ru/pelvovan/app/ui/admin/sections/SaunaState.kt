package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.data.remote.SaunaBusyAsk
import ru.pelvovan.app.data.remote.SaunaCalendar

/**
 * The sauna section's screen state. It starts with loading true, so the first draw counts as
 * loading before any fetch. The month and day defaults each call today() separately. The all list
 * stays null rather than empty until the search list is loaded.
 */
data class SaunaState(
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    /** The visible month, yyyy-MM; starts at the current one. */
    val month: String = today().take(7),
    /** The chosen day; starts at today. */
    val day: String = today(),
    /** The month's calendar; null before the first load. */
    val calendar: SaunaCalendar? = null,
    /** The requests waiting for confirmation. */
    val requests: List<SaunaBooking> = emptyList(),
    /** How many requests are waiting. */
    val waiting: Int = 0,
    /** The booking being filled in; null when the form is closed. */
    val form: SaunaForm? = null,
    /** A save is in flight. */
    val saving: Boolean = false,
    /** The busy-time question for the form's booking; null when there is none. */
    val busyAsk: SaunaBusyAsk? = null,
    /** The prepay choice. */
    val prepayOn: Boolean = false,
    /** The visit's contact details; null while closed. */
    val contact: SaunaContact? = null,
    /** The search text. */
    val find: String = "",
    /** The bookings the search looks over; null until loaded. */
    val all: List<SaunaBooking>? = null,
    /** A search is in flight. */
    val finding: Boolean = false,
)

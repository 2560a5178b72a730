package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.LaneBooking
import ru.pelvovan.app.data.remote.LaneDayDetail
import ru.pelvovan.app.data.remote.LaneOptions

/**
 * UI state of the lane booking screens: the list, the open card, the day roster,
 * the booking form and the confirmation prompt.
 */
data class LaneBookingsState(
    val list: List<LaneBooking>? = null,
    val loadingList: Boolean = false,
    val listError: String? = null,
    val cardId: String? = null,
    val cardDay: String? = null,
    val card: LaneBooking? = null,
    val cardError: String? = null,
    val rosterDay: String? = null,
    val roster: LaneDayDetail? = null,
    val rosterError: String? = null,
    val askForDay: Boolean = false,
    val askDay: String? = null,
    val options: LaneOptions? = null,
    val optionsError: String? = null,
    val form: LaneForm? = null,
    val formError: String? = null,
    val saving: Boolean = false,
    val savedNote: String? = null,
    val revision: Int = 0,
)

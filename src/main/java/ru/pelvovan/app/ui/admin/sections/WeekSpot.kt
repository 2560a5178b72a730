package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.LaneGridBooking
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway

/**
 * Что показать в клетке (день · дорожка · время): сессия недели (item),
 * перенесённая запись (away) или бронь дорожки (booking).
 */
data class WeekSpot(
    val startTime: String,
    val endTime: String?,
    val kind: String?,
    val lane: Int?,
    val span: Int = 1,
    val item: PoolWeekItem? = null,
    val away: PoolWeekMovedAway? = null,
    val booking: LaneGridBooking? = null,
) {
    /** Порядок показа: 0 — бронь или действующая сессия, 1 — отменённая сессия, 2 — остальное. */
    val rank: Int
        get() = when {
            // Checked first, so a spot with a booking ranks 0 even when its item is canceled.
            booking != null -> 0
            item != null && !item.canceled -> 0
            // Only canceled items reach here; moved-away or empty spots fall through to 2.
            item != null -> 1
            else -> 2
        }
}

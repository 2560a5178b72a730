package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.LaneGridBooking
import ru.pelvovan.app.data.remote.PoolWeekResponse

/** Lanes window of the pool week screen: the lanes fold header, the time rows of the grid, the
 *  lane bookings, the day/whole-week summary and the list of changes. */
internal fun LazyListScope.lanesWindow(
    state: PoolWeekState,
    response: PoolWeekResponse,
    model: PoolWeekViewModel,
    date: String,
    expanded: Boolean,
    rows: List<TimeRow>,
    openIds: List<Int>,
    spots: List<WeekSpot>,
    gridLabel: String,
    bookings: List<LaneGridBooking>,
    changes: List<WeekChange>,
    onPickCell: (WeekCell) -> Unit,
    onOpenBooking: (bookingId: String, dayId: String) -> Unit,
    onPickDay: (String) -> Unit,
    onOpenSession: (sessionId: String, openDate: String) -> Unit,
) {
    item {
        // Title carries the weekday plus "dd.MM" cut out of the ISO date.
        FoldKicker(
            "Дорожки на " + weekdayShort(weekdayOf(date)) + " " + date.drop(8).take(2) + "." + date.drop(5).take(2),
            0,
            expanded,
            remember(model) { model::foldLanes },
            hint = if (date == today()) "сегодня" else null,
            divider = false,
        )
    }
    // The grid rows and lane bookings exist only while the lanes fold is open; the header above
    // and the summary below are always emitted.
    if (expanded) {
        items(rows.size) { i ->
            val row = rows[i]
            // The cell callback is remembered against date, rows and index, so a tap reports this
            // row's start time and the day shown now rather than an earlier one.
            WeekGridRow(
                row,
                i,
                rows,
                openIds,
                spots,
                gridLabel,
                remember(onPickCell, date, rows, i) { { openId, here -> onPickCell(WeekCell(date, rows[i].from, openId, here)) } },
            )
        }
        item {
            // Remembering the adapter keeps the same lambda across recompositions until
            // onOpenBooking changes.
            LaneBookings(bookings, onBookingDouble = remember(onOpenBooking) { { booking: LaneGridBooking -> onOpenBooking(booking.bookingId, booking.dayId) } })
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Bottom) {
                // The count suffix is added only when there are changes, e.g. three changes give
                // "Изменения дня · 3".
                SectionKicker(
                    (if (state.wholeWeek) "Изменения недели" else "Изменения дня") + if (changes.isNotEmpty()) " · ${changes.size}" else "",
                    Modifier.weight(1f),
                )
                // The label names the mode the button switches to, not the current one.
                PoolButton(if (state.wholeWeek) "только этот день" else "вся неделя", onClick = remember(model) { model::wholeWeek }, variant = PoolButtonVariant.Ghost, compact = true)
            }
            if (state.wholeWeek) {
                // Day chips of the week: tapping one picks that day; the selected day is highlighted.
                Text(weekTitle(response.from, response.to), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 6.dp))
                FlowRow(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    response.days.forEach { day ->
                        PoolButton(
                            "${weekdayShort(day.weekday)} ${dayNumber(day.date)}",
                            onClick = remember(onPickDay, day) { { onPickDay(day.date) } },
                            variant = if (day.date == date) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }
            }
            // The change cards are separate list items below, so this column shows only the
            // empty-state text.
            if (changes.isEmpty()) {
                Text(
                    "Отмен, переносов и подмен " + (if (state.wholeWeek) "на этой неделе" else "в этот день") + " нет — всё идёт по расписанию.",
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
    // Keys join sessionId and openDate because in whole-week mode one session can show up on
    // several dates, and lazy-list keys must be unique or composition fails.
    items(changes, key = { ch: WeekChange -> ch.sessionId + "@" + ch.openDate }) { ch ->
        WeekChangeCard(ch, { onOpenSession(it.sessionId, it.openDate) })
    }
}

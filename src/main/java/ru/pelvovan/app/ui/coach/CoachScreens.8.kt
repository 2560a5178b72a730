package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.CalendarEvent
import ru.pelvovan.app.data.remote.LaneDayBooking
import ru.pelvovan.app.data.remote.Session

// Lays out the date column and a time-sorted list of sessions, calendar events
// and lane bookings for one day.
@Composable
internal fun ScheduleDay(
    day: ScheduleDayRows,
    viewModel: CoachViewModel,
    nearestId: String?,
    onOpenBooking: (LaneDayBooking) -> Unit,
) {
    val date = day.date
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        // A fixed width keeps the item columns aligned from one day to the next.
        Column(modifier = Modifier.width(44.dp)) {
            Text(
                weekdayShort(weekdayOf(date)).uppercase(),
                color = Neutral700,
                fontSize = 11.sp,
                letterSpacing = 0.9.sp,
                lineHeight = 14.sp,
            )
            Text(dayNumber(date), style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val sessionItems = day.sessions.map { it.startsAt to it }
            // All-day events sort before everything else
            val eventItems = day.events.map {
                (if (it.allDay) "" else it.startsAt) to it
            }
            val laneItems = day.lanes.map { it.startsAt to it }
            // The sort compares startsAt as text, so times must be written in a form whose text
            // order is time order. sortedBy is stable, so equal keys keep sessions, then events,
            // then lanes.
            val items = (sessionItems + eventItems + laneItems)
                .sortedBy { it.first }
                .map { it.second }
            // The divider goes between items only, never above the first.
            items.forEachIndexed { index, item ->
                if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Divider))
                when (item) {
                    is Session -> ScheduleSession(item, viewModel, item.id == nearestId)
                    is CalendarEvent -> ScheduleCalendarEvent(item)
                    is LaneDayBooking -> {
                        // Keying remember on the callback and the item keeps the same lambda
                        // across recompositions, so ScheduleLaneBooking can skip redrawing. A new
                        // lambda is made only when either key changes.
                        val onOpen = remember(onOpenBooking, item) { { onOpenBooking(item) } }
                        ScheduleLaneBooking(item, onOpen)
                    }
                }
            }
        }
    }
}

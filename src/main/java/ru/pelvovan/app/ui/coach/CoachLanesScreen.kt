/*
 * Renders a coach's one-day view of the pool: a lane-by-time grid, a list of the day's lane
 * bookings, a booking button and a legend of coach marks. CoachLanesScreen collects both view
 * models' state, loads the current day on entry, reloads it whenever the booking revision rises
 * above zero, and passes everything to CoachLanesBody. The body keeps only the shown day's
 * bookings and builds one LanesRow per time row. Each row gives lanes to bookings first, using
 * rowsOfTimes, then fills the remaining lanes with calendar items through itemsAt and rowsOf. All
 * time matching goes through minutesOf, so times are compared as minutes from midnight.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan200
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.LaneGridBooking
import ru.pelvovan.app.data.remote.PoolLanesItem
import ru.pelvovan.app.ui.admin.sections.TimeRow
import ru.pelvovan.app.ui.admin.sections.timeRows
import ru.pelvovan.app.ui.common.LaneBookingHost
import ru.pelvovan.app.ui.common.LaneBookingsViewModel
import ru.pelvovan.app.ui.common.LaneTag
import ru.pelvovan.app.ui.common.laneFill
import ru.pelvovan.app.ui.common.laneInk
import ru.pelvovan.app.ui.common.lanesWords

/** Section title shown in the screen header. */
internal const val COACH_LANES_TITLE = "Расписание чаши"

/**
 * Coach-facing lane grid for one day. Tapping an own booking opens the booking card.
 */
@Composable
fun CoachLanesScreen(
    viewModel: CoachLanesViewModel,
    bookings: LaneBookingsViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val bookingState by bookings.state.collectAsStateWithLifecycle()
    // Runs once when the screen enters composition and loads whatever day the state already holds;
    // later day changes come from the stepper and pull-to-refresh.
    LaunchedEffect(Unit) { viewModel.show(state.day) }
    // Keyed on the booking revision, so the grid reloads after a booking changes; the check skips
    // revision 0, which the entry effect already covers.
    LaunchedEffect(bookingState.revision) {
        if (bookingState.revision > 0) viewModel.show(state.day)
    }
    LaneBookingHost(bookings) {
        CoachLanesBody(viewModel, state, bookings, onBack)
    }
}

@Composable
private fun CoachLanesBody(
    viewModel: CoachLanesViewModel,
    state: CoachLanesState,
    bookings: LaneBookingsViewModel,
    onBack: () -> Unit,
) {
    val data = state.data
    val times = timeRows()
    val laneCount = data?.lanes ?: 4
    val lanes = (1..laneCount).toList()
    // A booking counts for the day when the first ten characters of its date equal state.day, so a
    // date that carries a trailing time part still matches.
    val dayBookings = (data?.bookings ?: emptyList()).filter {
        it.date.take(10) == state.day
    }
    // The pull indicator shows only while data is already on screen; the first load shows the
    // Loading item instead.
    PoolRefreshBox(
        refreshing = state.loading && data != null,
        onRefresh = { viewModel.show(state.day) },
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(
                        title = COACH_LANES_TITLE,
                        subtitle = formatDay(state.day)
                            .replaceFirstChar { it.uppercase() },
                        onBack = onBack,
                    )
                    // Picking a day calls show directly, so the stepper both switches and loads
                    // the day.
                    DayStepper(day = state.day, onDay = viewModel::show)
                    Spacer(Modifier.height(8.dp))

                    // Each closure becomes one magenta line, "Бассейн закрыт: title", with ",
                    // period" appended only when the period is not blank.
                    data?.closures?.forEach { closure ->
                        val text = "Бассейн закрыт: ${closure.title}" +
                            if (closure.period.isNotBlank()) ", ${closure.period}" else ""
                        Text(
                            text, color = Magenta700, fontSize = 13.5.sp,
                            fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                    val horizon = data?.horizonTo
                    // Days are compared as strings, so the notice appears in the right cases only
                    // while both values share one zero-padded, year-first format.
                    if (data != null && horizon != null && state.day > horizon) {
                        Text(
                            "Тренировки этого дня ещё не заведены: календарь заводится " +
                                "вперёд до ${formatDate(horizon)}.",
                            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                        )
                    }
                }
            }

            // The error replaces the grid only when nothing is loaded; a failed refresh over
            // existing data keeps showing that data.
            if (data == null && state.failed != null) {
                item {
                    ErrorState(
                        title = "Расписание не загрузилось",
                        text = state.failed ?: "",
                        onRetry = { viewModel.show(state.day) },
                    )
                }
            } else if (data == null) {
                item { Loading() }
            } else {
                item { LanesHeader(lanes) }

                // One grid row per time slot; bookings and calendar items are painted
                // over the lanes they cover.
                itemsIndexed(times) { index, row ->
                    LanesRow(
                        row = row,
                        rowIndex = index,
                        rows = times,
                        lanes = lanes,
                        items = data.items,
                        booked = dayBookings,
                        onBooking = { b -> bookings.openCard(b.bookingId, b.dayId) },
                    )
                }

                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 10.dp)) {
                        SectionKicker(
                            when {
                                // The header shows the booking count only when there is at least
                                // one booking, for example "Брони дорожек · 3".
                                dayBookings.isEmpty() -> "Брони дорожек"
                                else -> "Брони дорожек · ${dayBookings.size}"
                            },
                        )
                        if (dayBookings.isEmpty()) {
                            Text(
                                "В этот день броней нет.", color = Neutral700,
                                fontSize = 13.sp, lineHeight = 17.sp,
                            )
                        }
                    }
                }

                // One line per booking: when, whose, which lanes.
                dayBookings.forEach { b ->
                    item(key = "booking-${b.dayId}") {
                        // The enclosing item key is built from dayId, so each booking of the day
                        // needs a distinct dayId. The block is clickable only for the coach's own
                        // bookings.
                        Column(
                            Modifier.fillMaxWidth().poolBlock(
                                onClick = if (b.mine) ({ bookings.openCard(b.bookingId, b.dayId) }) else null,
                            ),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Without a title the line reads "бронь" plus the coach mark; trim
                                // drops the trailing space when the mark is null.
                                Text(
                                    "${b.startTime}–${b.endTime} · " +
                                        (b.title ?: "бронь ${b.coachMark.orEmpty()}".trim()),
                                    color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                    lineHeight = 19.sp, modifier = Modifier.weight(1f),
                                )
                                if (b.mine) LaneTag("ваша")
                            }
                            Text(
                                lanesWords(b.lanes),
                                color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                            )
                        }
                    }
                }

                // Book a lane; past days open the request without a preset day.
                item {
                    Row(
                        Modifier.padding(horizontal = PoolScreenPadding).padding(top = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The today() check is a string comparison like the horizon check, so a
                        // day equal to today still passes its date to ask.
                        PoolButton(
                            text = "Забронировать дорожку",
                            onClick = {
                                val day = state.day.takeIf { it >= today() }
                                bookings.ask(day)
                            },
                            variant = PoolButtonVariant.Secondary,
                            compact = true,
                        )
                    }
                }

                // Legend lines put the mark in bold ink and the name in grey, as in "mark — name".
                val marks = data.marks
                if (marks.isNotEmpty()) {
                    item {
                        Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 10.dp)) {
                            Text(
                                "Шифры тренеров", color = Ink, fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                            )
                            marks.forEach { mark ->
                                val line = buildAnnotatedString {
                                    withStyle(SpanStyle(color = Ink, fontWeight = FontWeight.SemiBold)) {
                                        append(mark.mark)
                                    }
                                    append(" — ${mark.name}")
                                }
                                Text(line, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/**
 * The 54 dp spacer matches the time-label width in LanesRow, so each lane label sits above its
 * column.
 */
@Composable
private fun LanesHeader(lanes: List<Int>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding).padding(bottom = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(Modifier.width(54.dp))
        lanes.forEach { lane ->
            Text(
                "дор. $lane", color = Neutral600, fontSize = 11.sp, lineHeight = 14.sp,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * One time row. Lanes booked in this row show a booking cell; the others show the
 * calendar items mapped to them (explicit lane first, else by free-lane order).
 */
@Composable
private fun LanesRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    items: List<PoolLanesItem>,
    booked: List<LaneGridBooking>,
    onBooking: (LaneGridBooking) -> Unit,
) {
    // A booking belongs to this row when the row span computed by rowsOfTimes from its start and
    // end includes rowIndex.
    val rowBookings = booked.filter { b ->
        val span = rowsOfTimes(rows, b.startTime, b.endTime)
        rowIndex in span
    }
    // Maps each lane to the booking covering it in this row; if two bookings share a lane, toMap
    // keeps the one later in the list.
    val bookedLanes = rowBookings.flatMap { b -> b.lanes.map { it to b } }.toMap()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            row.from, color = Neutral600, fontSize = 12.5.sp, lineHeight = 16.sp,
            modifier = Modifier.width(54.dp),
        )
        lanes.forEach { lane ->
            val ownBooking = bookedLanes[lane]
            if (ownBooking != null) {
                BookingCell(row, ownBooking, Modifier.weight(1f)) { onBooking(ownBooking) }
            } else {
                // Only lanes without a booking in this row are passed as free, so unlaned items
                // skip booked lanes instead of being hidden under a booking cell.
                val here = itemsAt(items, rows, rowIndex, lane, lanes.filter { it !in bookedLanes })
                val first = here.firstOrNull()
                val mine = here.any { it.mine }
                // An empty lane is grey, a lane with any of the coach's own items is the darker
                // cyan, and other occupied lanes are the light cyan.
                val fill = when {
                    first == null -> Neutral200
                    mine -> Cyan200
                    else -> Cyan100
                }
                Box(
                    Modifier.weight(1f).height(44.dp).background(fill)
                        .padding(horizontal = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (first != null) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // At most two items are named, joined by "/", and an item with no
                            // coach mark shows "?".
                            Text(
                                here.take(2).joinToString("/") { it.coachMark ?: "?" },
                                color = if (mine) Cyan700 else Ink,
                                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                                lineHeight = 16.sp, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Second line: the coach's own group name, else the item's
                            // start time when it differs from the row's.
                            val group = here.firstOrNull { it.mine }?.groupName
                                ?.takeIf { it.isNotBlank() }
                                ?: first.startTime.takeIf { it != row.from }
                            if (group != null) {
                                Text(
                                    group,
                                    color = if (mine) Cyan700 else Neutral600,
                                    fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BookingCell(row: TimeRow, b: LaneGridBooking, modifier: Modifier, onClick: () -> Unit) {
    // Own booking shows its title and is clickable; another coach's shows the coach mark.
    Box(
        modifier.height(44.dp)
            .background(laneFill)
            .then(if (b.mine) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // An own booking shows its title, or "бронь" when the title is null or blank; another
            // coach's booking shows that coach's mark, or "бронь" when the mark is null.
            Text(
                if (b.mine) b.title?.ifBlank { "бронь" } ?: "бронь"
                else b.coachMark ?: "бронь",
                color = laneInk, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The start time shows when the booking starts off this row's time. For a 07:00
            // booking spanning rows 07:00 and 07:30, the first cell reads "бронь" and the second
            // reads "07:00".
            Text(
                if (b.startTime != row.from) b.startTime else "бронь",
                color = laneInk, fontSize = 10.sp, lineHeight = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Row math: mapping times and calendar items to grid rows.

private fun minutesOf(time: String): Int {
    // Parses "H:MM" into minutes from midnight. "7:05" gives 425, and a part that is missing or
    // not a number counts as 0, so "abc" gives 0.
    val parts = time.split(":")
    val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
    // Only the first two characters after the colon are read, so a suffix after the minutes does
    // not break parsing.
    val m = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
    return h * 60 + m
}

/**
 * Returns the rows a start–end span covers. With rows at 420, 450 and 480 and a booking from 07:15
 * to 08:00, s=435 gives first 0 and e=480 gives last 1 (the 450 row). The 08:00 row is excluded
 * because it does not start before the end.
 */
private fun rowsOfTimes(rows: List<TimeRow>, start: String, end: String): IntRange {
    val s = minutesOf(start)
    val e = minutesOf(end)
    // A start before every row yields -1 from indexOfLast, which is clamped to row 0.
    val first = rows.indexOfLast { s >= it.minutes }.coerceAtLeast(0)
    // An end at or before the first row is clamped to first, so a booking always covers at least
    // one row.
    val last = (rows.indexOfLast { it.minutes < e }).coerceAtLeast(first)
    return first..last
}

private fun rowsOf(rows: List<TimeRow>, item: PoolLanesItem): IntRange {
    val s = minutesOf(item.startTime)
    val first = rows.indexOfLast { s >= it.minutes }.coerceAtLeast(0)
    // Items without a kind occupy only their starting row.
    if (item.kind == null) return first..first
    // Without an end time the item runs 45 minutes from the start of its row, not from its own
    // start. An item at 07:10 in the 420 row ends at 465 and covers the 420 and 450 rows. This
    // reads rows[first], so rows must not be empty here.
    val e = item.endTime?.let(::minutesOf) ?: (rows[first].minutes + 45)
    val last = (rows.indexOfLast { it.minutes < e }).coerceAtLeast(first)
    return first..last
}

/** Items covering a row, mapped to a lane: explicit lane first, else by free-lane order. */
private fun itemsAt(items: List<PoolLanesItem>, rows: List<TimeRow>, rowIndex: Int, lane: Int, freeLanes: List<Int>): List<PoolLanesItem> {
    // Keeps the items whose row span includes rowIndex, in their list order.
    val here = items.filter { rowIndex in rowsOf(rows, it) }
    // An item with a lane covers lane through lane+span−1, with span treated as at least 1. When
    // any such item covers this lane, all of them are returned together.
    val explicit = here.filter { it.lane != null }.filter { lane in (it.lane!!)..(it.lane + it.span.coerceAtLeast(1) - 1) }
    if (explicit.isNotEmpty()) return explicit
    // Lanes claimed by laned items in this row are taken out of the free list before unlaned items
    // are placed.
    val occupied = here.filter { it.lane != null }.flatMap { (it.lane!!)..(it.lane + it.span.coerceAtLeast(1) - 1) }.toSet()
    val free = freeLanes.filter { it !in occupied }
    val unlaned = here.filter { it.lane == null }
    // The n-th free lane gets the n-th unlaned item. With lanes 1–4, lane 2 booked, A on lane 3
    // and unlaned B and C, free is [1, 4], so lane 1 shows B and lane 4 shows C. Unlaned items
    // beyond the free lanes are not shown.
    val idx = free.indexOf(lane)
    return if (idx in unlaned.indices) listOf(unlaned[idx]) else emptyList()
}

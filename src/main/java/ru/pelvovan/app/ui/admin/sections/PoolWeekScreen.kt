/*
 * Renders the lanes window of the pool week screen as lazy-list items. It shows a foldable header,
 * a time-by-lane grid for the selected day, that day's lane bookings, a list of cancellations,
 * moves and substitutions, a legend, and a dialog for one tapped cell. The internal lanesWindow
 * entry reads PoolWeekState: while the week response is null it shows only the header with a
 * loading line or an error with retry. Once the response arrives it builds the lane list, the
 * day's spots via daySpots and the change list via weekChanges, then calls the private lanesWindow
 * overload to emit the items. Each grid row asks spotsAt which spots fall in each lane column,
 * using rowsOfSpot and rowOfTime to map clock times onto timeRows(). Folding, whole-week mode and
 * reloading all go through PoolWeekViewModel.
 */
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import kotlin.time.Instant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.PoolWeekClosure
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.ui.common.laneRuns
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextAlign
import ru.pelvovan.app.core.design.Neutral600
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.ui.text.font.FontWeight
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan200
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.ui.common.laneFill
import ru.pelvovan.app.ui.common.laneInk
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.ui.common.LaneTag
import ru.pelvovan.app.ui.common.lanesWords
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextDecoration
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import ru.pelvovan.app.core.design.PoolCornerTiny
import ru.pelvovan.app.core.design.poolBlock

/** Lanes window of the pool week screen: the lanes fold header, the time rows of the grid, the
 *  lane bookings, the day/whole-week summary and the list of changes. */
private fun LazyListScope.lanesWindow(
    state: PoolWeekState,
    response: PoolWeekResponse,
    model: PoolWeekViewModel,
    date: String,
    expanded: Boolean,
    rows: List<TimeRow>,
    lanes: List<Int>,
    spots: List<WeekSpot>,
    focus: String,
    bookings: List<LaneGridBooking>,
    changes: List<WeekChange>,
    onPickCell: (WeekCell) -> Unit,
    onOpenBooking: (bookingId: String, dayId: String) -> Unit,
    onPickDay: (String) -> Unit,
    onOpenSession: (sessionId: String, openDate: String) -> Unit,
) {
    // The header item is emitted whether or not the window is expanded, so the fold toggle stays
    // reachable. The "сегодня" hint appears only when the selected date equals today().
    // remember(model) keeps the same bound toggle reference across recompositions for the same
    // model.
    item {
        // Title carries the weekday plus "dd.MM" cut out of the ISO date.
        FoldKicker(
            "Дорожки на " + weekdayShort(weekdayOf(date)) + " " + date.drop(8).take(2) + "." + date.drop(5).take(2),
            0,
            expanded,
            remember(model) { model::toggle },
            hint = if (date == today()) "сегодня" else null,
            divider = false,
        )
    }
    // Only the grid rows and the bookings list depend on expansion. The changes section further
    // down is emitted in both states.
    if (expanded) {
        // There is one lazy item per time row. The cell callback turns the lane and spots reported
        // by WeekGridRow into a WeekCell carrying the date and rows[i].from. It is remembered
        // under onPickCell, date, rows and i, so it is rebuilt whenever any of them change.
        items(rows.size) { i ->
            val row = rows[i]
            WeekGridRow(
                row,
                i,
                rows,
                lanes,
                spots,
                focus,
                remember(onPickCell, date, rows, i) { { openId, here -> onPickCell(WeekCell(date, rows[i].from, openId, here)) } },
            )
        }
        item {
            // This adapts onOpenBooking to a per-booking callback, passing the booking's bookingId
            // and dayId.
            LaneBookings(bookings, onBookingDouble = remember(onOpenBooking) { { booking: LaneGridBooking -> onOpenBooking(booking.bookingId, booking.dayId) } })
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.Bottom) {
                // The count suffix is added only when there are changes, so three changes in day
                // mode read "Изменения дня · 3". An empty list gets no suffix.
                SectionKicker(
                    (if (state.wholeWeek) "Изменения недели" else "Изменения дня") + if (changes.isNotEmpty()) " · ${changes.size}" else "",
                    Modifier.weight(1f),
                )
                // The button label names the mode a tap switches to, not the current one: in
                // whole-week mode it offers "только этот день".
                PoolButton(if (state.wholeWeek) "только этот день" else "вся неделя", onClick = remember(model) { model::toggleWholeWeek }, variant = PoolButtonVariant.Ghost, compact = true)
            }
            if (state.wholeWeek) {
                // Day chips of the week: tapping one picks that day; the selected day is highlighted.
                Text(weekTitle(response.from, response.to), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 6.dp))
                FlowRow(
                    Modifier.padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // There is one chip per day in response.days. A chip is Primary only when its
                    // date string equals the selected date; every other chip is Secondary.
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
            // The "all on schedule" sentence is shown only for an empty change list. Its wording
            // follows the same whole-week flag as the title.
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
    // Keys join sessionId, date, openDate and tone because one session can show up on several
    // dates, and a moved session shows both where it left and where it went; lazy-list keys
    // must be unique or composition fails.
    items(changes, key = { ch: WeekChange -> ch.sessionId + "@" + ch.date + "@" + ch.openDate + "@" + ch.tone.name }) { ch ->
        WeekChangeCard(ch, { onOpenSession(it.sessionId, it.openDate) })
    }
}

/**
 * Error row: the message takes the remaining width via weight(1f) and a compact ghost retry button
 * sits at the end. padded adds screen horizontal padding and defaults to true.
 */
@Composable
private fun LanesError(s: String, onRetry: () -> Unit, padded: Boolean = true) {
    val rowMod  = if (padded) Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)
                  else        Modifier.fillMaxWidth()
    Row(modifier = rowMod, verticalAlignment = Alignment.CenterVertically) {
        Text(s, modifier = Modifier.weight(1f), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        PoolButton("Повторить", onRetry, PoolButtonVariant.Ghost, compact = true)
    }
}

/**
 * Builds the week range title from two ISO date strings. When the first seven characters match
 * (same year and month), the start is shortened to its day number, giving "day–formatted end".
 * Otherwise both full formatted dates are joined by a spaced dash.
 */
private fun weekTitle(s: String, e: String): String {
    val fs = formatDate(s); val fe = formatDate(e)
    return if (s.take(7) == e.take(7)) "${dayNumber(s)}–$fe" else "$fs – $fe"
}

/** Закрытие, которое не удаётся разобрать, считается пересекающим день. */
private fun closedOn(c: PoolWeekClosure, day: String): Boolean =
    runCatching {
        // The day window runs from midnight of day to midnight of the next day, both as produced
        // by poolInstant.
        val ms = Instant.parse(poolInstant(day, "00:00")!!)
        val me = Instant.parse(poolInstant(shiftDays(day, 1), "00:00")!!)
        val cs = Instant.parse(c.startsAt!!)
        // Overlap is strict on both ends, so a closure ending exactly at this day's midnight, or
        // starting exactly at the next midnight, does not count. A null startsAt or endsAt throws
        // from !! inside runCatching and falls to the default result.
        cs < me && Instant.parse(c.endsAt!!) > ms
    }.getOrDefault(true)

/**
 * Emits one red note per closure overlapping the date, then a grey note when the generated
 * schedule horizon ends before this date.
 */
@Composable
private fun DayNotes(r: PoolWeekResponse, date: String) {
    r.closures.filter { closedOn(it, date) }.forEach { c ->
        val window = c.period?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        Text("Бассейн закрыт: ${c.title}$window. Тренировки на это время отменены.",
             modifier = Modifier.padding(bottom = 4.dp), color = Magenta700,
             fontSize = 13.5.sp, lineHeight = 18.sp)
    }
    // This is a plain string comparison. It orders dates chronologically only because both sides
    // use the same yyyy-MM-dd form; the selected date is cut to ten characters elsewhere.
    r.horizonTo?.let { h ->
        if (h < date) Text(
            "Тренировки на этот день ещё не заведены: они появляются из «Расписания чаши» на несколько недель вперёд (сейчас — до ${formatDate(h)}).",
            modifier = Modifier.padding(bottom = 4.dp), color = Neutral700,
            fontSize = 13.sp, lineHeight = 17.sp,
        )
    }
}

/** Места дня: тренировки, перенесённые тренировки и брони — по одному месту на каждый ряд подряд идущих дорожек. */
private fun daySpots(week: PoolWeekResponse, date: String): List<WeekSpot> =
    week.items.filter { it.date.take(10) == date }
        .map { WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, item = it) } +
    week.movedAway.filter { it.date.take(10) == date }
        .map { WeekSpot(it.startTime, it.endTime, it.kind, it.lane, it.span, away = it) } +
    week.bookings.filter { it.date.take(10) == date }
        .flatMap { b ->
            laneRuns(b.lanes).map { (lane, lanes) ->
                WeekSpot(b.startTime, b.endTime, "water", lane, lanes, booking = b)
            }
        }

/**
 * The 54.dp spacer matches the width of the time column in WeekGridRow. Each lane label then takes
 * an equal weight(1f) share, like the cells beneath it.
 */
@Composable
private fun WeekLaneHeader(lanes: List<Int>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding)
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.width(54.dp))
        lanes.forEach { lane ->
            Text(
                text = "дор. $lane",
                modifier = Modifier.weight(1f),
                color = Neutral600,
                fontSize = 11.sp,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        }
    }
}

/**
 * One grid row: the row's start time on the left, then one equally weighted cell per lane.
 */
@Composable
private fun WeekGridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    spots: List<WeekSpot>,
    focus: String?,
    onCell: (Int, List<WeekSpot>) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            row.from,
            modifier = Modifier.width(54.dp),
            color = Neutral600,
            fontSize = 12.5.sp,
            lineHeight = 16.sp
        )
        lanes.forEach { lane ->
            val cellSpots = spotsAt(spots, rows, rowIndex, lane, lanes)
            // The outline applies only when a training item in this cell has the focused
            // sessionId. Moved-away and booking spots have no item, so they never get the outline.
            val isFocused = focus != null && cellSpots.any { it.item?.sessionId == focus }
            // A tap reports the lane together with the exact spot list this cell drew, so the
            // dialog shows the same spots.
            WeekCellBox(
                row = row,
                here = cellSpots,
                hit = isFocused,
                modifier = Modifier.weight(1f),
                onClick = { onCell(lane, cellSpots) }
            )
        }
    }
}

/**
 * Only the first spot decides the colour, the kind of cell and the bottom line. The other spots
 * only feed the coach-name label and the "+N" counter.
 */
@Composable
private fun WeekCellBox(
    row: TimeRow,
    here: List<WeekSpot>,
    hit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val spot = here.firstOrNull()
    // Посетительская бронь рисуется своей ячейкой.
    val booking = spot?.booking
    // A booking as the first spot hands the whole cell to BookingCellBox. In that case the focus
    // outline is never drawn, because hit is passed as false.
    if (booking != null) {
        BookingCellBox(row, booking, hit = false, modifier = modifier, onClick = onClick)
        return
    }
    val first = spot?.item
    val away = spot?.away
    // moving follows the item's moved flag only. A moved-away spot is handled through away, not
    // through this flag.
    val moving = first?.moved == true
    // Тренер не назначен: ячейка подсвечивается и подписывается «?».
    val noCoach = first != null &&
        (first.coachLastName.isNullOrBlank())
    // The first matching branch wins. An item that is both canceled and coachless is coloured as
    // canceled, and a moved item with no coach gets the coachless colour rather than the moved
    // one.
    val bg = when {
        spot == null -> Neutral200
        away != null -> Neutral100                 // занятие перенесено отсюда
        first?.canceled == true -> Magenta100      // проведение отменено
        noCoach -> Magenta100                      // без тренера
        moving -> Cyan200                          // слот перенесён
        else -> Cyan100
    }
    // Background and border come before padding, so both cover the full 44.dp cell. Only cells
    // holding a spot become clickable, so empty cells ignore taps.
    val mod = modifier
        .height(44.dp)
        .background(bg)
        .then(if (hit) Modifier.border(2.dp, Cyan700) else Modifier)
        .then(if (spot != null) Modifier.clickable(onClick = onClick) else Modifier)
        .padding(horizontal = 3.dp, vertical = 0.dp)
    Box(modifier = mod, contentAlignment = Alignment.Center) {
        if (spot != null) {
            Column(
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Фамилия(и) тренера в этой ячейке: один тренер — одна строка,
                // несколько — метки первых двух через «/».
                val lastNames = here.mapNotNull { it.item }
                // With two or more training items, the label uses the first two coachMark values,
                // falling back to the first letter of the last name and then "?", joined by "/"
                // and a line break. Any items beyond the second are shown only through the "+N"
                // counter.
                val label = when {
                    lastNames.size > 1 ->
                        lastNames.take(2).joinToString("/\n") { it.coachMark ?: (it.coachLastName?.take(1) ?: "?") }
                    // A single item shows its coach last name, or "?" when the name is blank or
                    // null.
                    first != null -> if (noCoach) "?" else (first.coachLastName ?: "")
                    // A moved-away spot shows its coach last name if non-blank, else its group
                    // name, else nothing.
                    away != null -> away.coachLastName?.takeIf { it.isNotBlank() } ?: away.groupName ?: ""
                    else -> ""
                }
                // With two coach labels, the font shrinks and two lines are allowed so both fit in
                // the fixed 44.dp height.
                val multi = lastNames.size > 1
                Text(
                    text = label,
                    fontSize = if (multi) 11.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = if (multi) 13.sp else 16.sp,
                    color = when {
                        // Moved-away text is checked first, so it stays grey even if other flags
                        // would colour it.
                        away != null -> Neutral600     // ушло — приглушено
                        first?.canceled == true -> Magenta700
                        noCoach -> Magenta700         // без тренера — на заметку
                        else -> Ink
                    },
                    textDecoration = if (away != null || first?.canceled == true) {
                        // Moved-away and canceled labels are both struck through; substituted and
                        // moved items are not.
                        androidx.compose.ui.text.style.TextDecoration.LineThrough
                    } else null,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    maxLines = if (multi) 2 else 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
                // Нижняя строка ячейки: куда перенесено, отмена, перенос,
                // подмена или собственное время начала слота.
                val moveInfo = away?.movedToLabel?.substringBefore(" в ") ?: "перенос"
                // Bottom line priority: move target, cancellation, moved, substituted, then the
                // spot's own start time. For a moved-away spot only the part of movedToLabel
                // before " в " is shown, or "перенос" when there is no label. The last branch
                // covers a spot starting between row starts: a 10:15 spot lands in the 10:00 row
                // and shows "10:15".
                val info = when {
                    away != null -> "→ $moveInfo"
                    first?.canceled == true -> "отменена"
                    moving -> "перенос"
                    first?.substituted == true -> "подмена"
                    spot.startTime != row.from -> spot.startTime
                    else -> null
                }
                if (info != null) {
                    // Only canceled, moved or substituted items get coloured bottom text. A move
                    // target and an off-row start time stay grey.
                    val infoColor = when {
                        first?.canceled == true -> Magenta700
                        moving || first?.substituted == true -> Cyan700
                        else -> Neutral600
                    }
                    Text(info, fontSize = 10.sp, lineHeight = 12.sp, color = infoColor,
                        maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                }
                // Сколько ещё слотов в этой ячейке сверх первого.
                val moreCount = here.size - 1
                // The counter counts every other spot in the cell, bookings and moved-away spots
                // included. For example, three spots show "+2".
                if (moreCount > 0) {
                    Text("+$moreCount", fontSize = 10.sp, lineHeight = 12.sp, color = Cyan700)
                }
            }
        }
    }
}

/**
 * Booking cell: the first line is the coach last name, or "бронь". The second line is the title,
 * else the start time when it differs from the row start, else "бронь" again. Unlike WeekCellBox
 * it is always clickable.
 */
@Composable
private fun BookingCellBox(
    row: TimeRow,
    b: LaneGridBooking,
    hit: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .background(laneFill)
            .then(if (hit) Modifier.border(2.dp, Cyan700) else Modifier)
            .clickable(onClick = onClick).padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                b.coachLastName?.takeIf { it.isNotBlank() } ?: "бронь",
                color = laneInk, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, lineHeight = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Название или время начала — вторая строка.
            Text(
                b.title?.takeIf { it.isNotBlank() }
                    ?: if (b.startTime != row.from) b.startTime else "бронь",
                color = laneInk, fontSize = 10.sp, lineHeight = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


/**
 * Какие споты строки попадают в колонку дорожки `lane`.
 *  • споты с дорожкой, перекрывающие колонку `lane` (с учётом span), — все, по порядку rank;
 *  • иначе споты без дорожки заполняют СВОБОДНЫЕ от спотов с дорожкой дорожки по порядку rank.
 */
private fun spotsAt(
    spots: List<WeekSpot>, rows: List<TimeRow>, rowIndex: Int, lane: Int, lanes: List<Int>,
): List<WeekSpot> {
    // A spot belongs to this row when rowIndex falls in the range from rowsOfSpot, so a long spot
    // repeats in every row it spans.
    val here = spots.filter { rowsOfSpot(rows, it).let { r -> rowIndex in r } }
    // Споты с дорожкой, перекрывающие колонку lane.
    val events = here.filter { it.lane != null }
    // A spot covers lanes from lane to lane+max(span,1)-1, so a span of zero or less counts as one
    // lane. For example, lane 2 with span 3 covers columns 2, 3 and 4.
    val covering = events.filter { it.lane!! <= lane && lane < it.lane!! + maxOf(it.span, 1) }
    // When any lane-bound spot covers this column, lane-less spots are never shown here.
    if (covering.isNotEmpty()) return covering.sortedBy { it.rank }
    // Дорожки, занятые спотами с дорожкой; споты без дорожки туда не ставятся.
    val eventLanes = buildSet { events.forEach { s -> for (l in s.lane!!..(s.lane!! + maxOf(s.span, 1) - 1)) add(l) } }
    val freeLanes = lanes.filter { it !in eventLanes }
    // The k-th free lane gets the k-th lane-less spot by rank. For lanes 1–5 with lanes 2–3 taken,
    // the free lanes are 1, 4 and 5, so lane 4 gets the second spot. Lane-less spots beyond the
    // number of free lanes appear in no cell.
    val restIdx = freeLanes.indexOf(lane)
    // An occupied lane gives indexOf -1, and getOrNull(-1) is null, so the result is an empty
    // list.
    return here.filter { it.lane == null }.sortedBy { it.rank }.getOrNull(restIdx)?.let { listOf(it) } ?: emptyList()
}


/** Диапазон строк сетки, покрываемых спотом: от старта до конца фактической длительности. */
private fun rowsOfSpot(rows: List<TimeRow>, spot: WeekSpot): IntRange {
    // The start row is the last row starting at or before the spot's start time.
    val r0 = rowOfTime(rows, spot.startTime)
    if (spot.kind == null) return r0..r0                    // без kind — ровно одна строка
    // The end is parsed as hours*60+minutes, with missing parts counted as 0. A null endTime
    // assumes 45 minutes after the start row's own time.
    val endM = spot.endTime?.split(':')?.let { (it.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (it.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0) } ?: (rows[r0].minutes + 45)
    var r1 = r0
    // The end is exclusive, and with rows in ascending order the last row starting before it wins.
    // With 30-minute rows, a spot from 10:00 to 11:00 (660) takes the 10:00 and 10:30 rows but not
    // 11:00.
    rows.forEachIndexed { i, row -> if (i > r0 && row.minutes < endM) r1 = i }
    return r0..r1
}


/**
 * Converts "H:mm" to minutes, ignoring anything after two minute digits. It returns the index of
 * the last row whose start is at or before that time, or 0 when the time precedes every row.
 */
private fun rowOfTime(rows: List<TimeRow>, time: String): Int {
    val m = time.split(':').let { (it.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (it.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0) }
    var idx = 0
    rows.forEachIndexed { i, r -> if (m >= r.minutes) idx = i }
    return idx
}

/**
 * A fixed legend that takes no data. The public lanesWindow shows it only in the expanded state.
 */
@Composable
private fun WeekLegend() {
    Column(
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            LegendChip("Цветной фон", "группа в ячейке")
            LegendChip("Штриховка ⟋", "личная запись (тренер)")
            LegendChip("Красный контур", "меньше 3 мест свободно")
            LegendChip("Плашка ⇄ N-й", "перенос")
        }
        Text(
            "Нажмите на клетку — там группа, кто ведёт, причина отмены или переноса.",
            color = Neutral600,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Detail dialog for one tapped cell. Each spot adds a booking, item or moved-away section for
 * whichever of those fields is set. Every open button closes the dialog before calling its
 * callback.
 */
@Composable
fun WeekCellDialog(
    cell: WeekCell,
    onClose: () -> Unit,
    onOpenSession: (sessionId: String, date: String?) -> Unit,
    onOpenBooking: ((bookingId: String, dayId: String?) -> Unit)? = null,
) {
    // The weekday index is clamped to 0..7 before indexing WEEKDAYS, and the first letter is
    // capitalised.
    val wd = WEEKDAYS[weekdayOf(cell.date).coerceIn(0, 7)].replaceFirstChar { it.uppercase() }
    PoolDialog(title = "$wd, ${formatDate(cell.date)} · ${cell.from}", onDismiss = onClose, actions = {
        PoolButton("Закрыть", onClose, variant = PoolButtonVariant.Secondary)
    }) {
        // The body is capped at 460.dp and scrolls, so cells with many spots stay inside the
        // dialog.
        Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            Text("дорожка ${cell.lane}", fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp)
            Spacer(Modifier.height(10.dp))
            cell.here.forEach { sp ->
                if (sp.booking != null) {
                    val b = sp.booking
                    Text(b.title?.takeIf { it.isNotBlank() } ?: "Бронь дорожек", color = laneInk, style = MaterialTheme.typography.titleSmall)
                    LaneTag("бронь", modifier = Modifier.padding(vertical = 4.dp))
                    // listOfNotNull drops the lanes part when lanesWords returns null. A blank
                    // coach name reads "без тренера".
                    Text(listOfNotNull("${b.startTime}–${b.endTime}", lanesWords(b.lanes), b.coachName?.takeIf { it.isNotBlank() } ?: "без тренера").joinToString(" · "), fontSize = 13.5.sp, color = Neutral700, lineHeight = 18.sp)
                    // The open-booking button appears only when the caller passes onOpenBooking;
                    // the parameter defaults to null.
                    if (onOpenBooking != null) PoolButton("Открыть бронь", { onClose(); onOpenBooking(b.bookingId, b.dayId) }, variant = PoolButtonVariant.Ghost, compact = true, modifier = Modifier.padding(top = 4.dp))
                }
                if (sp.item != null) {
                    SpotItem(sp.item)
                    // The session opens at the item's own date, cut to its first ten characters.
                    PoolButton("Открыть ведомость", { onClose(); onOpenSession(sp.item.sessionId, sp.item.date.take(10)) }, variant = PoolButtonVariant.Ghost, compact = true, modifier = Modifier.padding(top = 4.dp))
                }
                if (sp.away != null) {
                    SpotAway(sp.away)
                    // The moved session opens at its new date. When movedToDate is null, the
                    // callback receives null.
                    PoolButton("Открыть на новом месте", { onClose(); onOpenSession(sp.away.sessionId, sp.away.movedToDate?.take(10)) }, variant = PoolButtonVariant.Ghost, compact = true, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Item details: group name, status tags, coach line, timing line, then the move and cancellation
 * notes.
 */
@Composable
private fun SpotItem(item: PoolWeekItem) {
    Text(
        item.groupName,
        color = Ink,
        style = MaterialTheme.typography.titleSmall
    )

    // Tags keep this fixed order. An item can carry several at once, for example both "перенесена"
    // and "подмена".
    val tags = buildList {
        if (item.canceled) add("отменена" to RowStatus.Crit)
        if (item.moved) add("перенесена" to RowStatus.Wait)
        if (item.substituted) add("подмена" to RowStatus.Wait)
        if (item.status == "done") add("проведена" to RowStatus.Info)
    }
    if (tags.isNotEmpty()) {
        FlowRow(
            modifier = Modifier.padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            tags.forEach { (label, status) -> Tag(label, status) }
        }
    }

    // The coach line is red only when coachName is blank or null. "вместо …" is appended only for
    // a non-blank substitutedFrom.
    val coachName = item.coachName?.takeIf { it.isNotBlank() } ?: "тренер не назначен"
    val coachLine = listOfNotNull(
        coachName,
        item.substitutedFrom?.takeIf { it.isNotBlank() }?.let { "вместо $it" }
    ).joinToString(" · ")
    Text(
        coachLine,
        color = if (item.coachName.isNullOrBlank()) Magenta700 else Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp
    )

    // lessonStart appears only when it differs from the water start time. A null endTime leaves
    // just "вода 10:00".
    val metaLine = listOfNotNull(
        item.lessonStart?.takeIf { it != item.startTime }?.let { "тренировка с $it" },
        "вода ${item.startTime}${item.endTime?.let { "–$it" }.orEmpty()}",
        if (item.lane == null) "дорожка не указана" else null,
        "записано ${item.booked}/${item.capacity}"
    ).joinToString(" · ")
    Text(metaLine, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)

    // The reason is appended only when it is non-empty after trimming, so a blank reason leaves
    // just the first sentence.
    if (item.moved) {
        Text(
            "Перенесена с ${item.movedFromLabel ?: "другого времени"}." +
                item.moveReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                    ?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = Cyan700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontStyle = FontStyle.Italic
        )
    }
    // Same reason rule as the move note: a blank or null cancelReason gives just "Отменена.".
    if (item.canceled) {
        Text(
            "Отменена." + item.cancelReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                ?.let { " Причина: $it" }.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            color = Magenta700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontStyle = FontStyle.Italic
        )
    }
}

/**
 * Details for a session moved away from this slot: a struck-through group name, where it went, and
 * its coach.
 */
@Composable
private fun SpotAway(away: PoolWeekMovedAway) {
    Text(
        away.groupName,
        color = Neutral600,
        style = MaterialTheme.typography.titleSmall,
        textDecoration = TextDecoration.LineThrough
    )
    Text(
        "Здесь была — перенесена на ${away.movedToLabel ?: "другое время"}." +
            away.moveReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                ?.let { " Причина: $it" }.orEmpty(),
        modifier = Modifier.padding(top = 2.dp),
        color = Neutral700,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        fontStyle = FontStyle.Italic
    )
    // The extra cancellation note appears only for the exact status "canceled".
    if (away.status == "canceled") {
        Text(
            "После переноса отменена." +
                away.cancelReason?.trim().orEmpty().takeIf { it.isNotEmpty() }
                    ?.let { " Причина: $it" }.orEmpty(),
            color = Magenta700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            fontStyle = FontStyle.Italic
        )
    }
    away.coachName?.takeIf { it.isNotBlank() }?.let {
        Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

/** Изменение недели: день, время, группа, текст и причина. */
private data class WeekChange(
    val sessionId: String,   // id сессии
    val date: String,
    val openDate: String,
    val time: String,
    val group: String,
    val text: String,
    val reason: String?,
    val tone: RowStatus,
)

/**
 * Окно дорожек на экране тренировок дня: неделя из [week] на день [date]. Пока неделя не пришла —
 * только заголовок окна, крутилка или ошибка с повтором.
 */
internal fun LazyListScope.lanesWindow(
    date: String,
    week: PoolWeekState,
    model: PoolWeekViewModel,
    onPickCell: (WeekCell) -> Unit,
    onPickDay: (String) -> Unit,
    onOpenSession: (sessionId: String, openDate: String) -> Unit,
    onOpenBooking: (bookingId: String, dayId: String) -> Unit,
    onAskLane: () -> Unit,
) {
    /**
     * Only an explicit true counts as open; null is treated as collapsed.
     */
    val expanded = week.open == true
    val response = week.week
    /**
     * Before the week arrives, only one item is emitted. The error takes precedence over loading,
     * and when neither is set the expanded window shows nothing below the header.
     */
    if (response == null) {
        item {
            FoldKicker("Дорожки", 0, expanded, model::toggle, divider = false)
            if (expanded) {
                val error = week.error
                // Retry reloads through model::load. The header keeps toggling through
                // model::toggle.
                if (error != null) LanesError(error, model::load)
                else if (week.loading) Text(
                    "Загружаем дорожки…",
                    modifier = Modifier.padding(horizontal = PoolScreenPadding),
                    color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                )
            }
        }
        return
    }
    /**
     * Lanes are numbered from 1 to response.lanes. Zero lanes gives an empty list and rows with
     * only the time column.
     */
    val lanes = (1..response.lanes).toList()
    // В режиме «вся неделя» в списке изменения всех дней, иначе только выбранного.
    val changes = weekChanges(response, if (week.wholeWeek) null else date)
    if (expanded) {
        item {
            // The day notes and the lane header share one item placed above the grid rows, and
            // both appear only when expanded.
            Column(Modifier.padding(horizontal = PoolScreenPadding)) { DayNotes(response, date) }
            WeekLaneHeader(lanes)
        }
    }
    /**
     * A null focus is passed as "". Only bookings on the selected date, matched by their first ten
     * characters, go to the list under the grid. The spots and changes computed above are passed
     * through unchanged.
     */
    lanesWindow(
        week, response, model, date, expanded, timeRows(), lanes, daySpots(response, date),
        week.focus ?: "", response.bookings.filter { it.date.take(10) == date }, changes,
        onPickCell, onOpenBooking, onPickDay, onOpenSession,
    )
    /**
     * The booking button and the legend are emitted only when expanded, below the change cards.
     */
    if (expanded) {
        item {
            PoolButton(
                "Забронировать дорожку", onAskLane, PoolButtonVariant.Secondary, compact = true,
                modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
            )
        }
        item { WeekLegend() }
    }
    /**
     * The trailing spacer is emitted in every state, collapsed included.
     */
    item { Spacer(Modifier.height(10.dp)) }
}

/**
 * Изменения недели: отменённые, перенесённые и подменённые тренировки, а также перенесённые
 * отсюда. [date] — только этот день; null — вся неделя.
 */
private fun weekChanges(week: PoolWeekResponse, date: String?): List<WeekChange> {
    // Each item yields at most one change, and the first matching branch wins: canceled beats
    // moved beats substituted. A canceled, substituted item appears only as "отменена". The moved
    // branch checks movedFrom, not the moved flag.
    val items = week.items.filter { date == null || it.date.take(10) == date }.mapNotNull { it ->
        val day = it.date.take(10)
        when {
            it.canceled -> WeekChange(
                it.sessionId, day, day, it.startTime, it.groupName, "отменена", it.cancelReason, RowStatus.Crit,
            )
            it.movedFrom != null -> WeekChange(
                it.sessionId, day, day, it.startTime, it.groupName,
                "перенос" + (it.movedFromLabel?.let { l -> " с $l" } ?: ""), it.moveReason, RowStatus.Wait,
            )
            it.substitutedFrom != null -> WeekChange(
                it.sessionId, day, day, it.startTime, it.groupName,
                "подмена: ведёт ${it.coachName ?: "другой тренер"} вместо ${it.substitutedFrom}", null, RowStatus.Wait,
            )
            else -> null
        }
    }
    // Every moved-away entry becomes an Info change. openDate is the target date, or the entry's
    // own date when movedToDate is null, so tapping the card opens the session where it now is.
    val away = week.movedAway.filter { date == null || it.date.take(10) == date }.map {
        val day = it.date.take(10)
        WeekChange(
            it.sessionId, day, it.movedToDate?.take(10) ?: day, it.startTime, it.groupName,
            "→ перенесена" + (it.movedToLabel?.let { l -> " на $l" } ?: ""), it.moveReason, RowStatus.Info,
        )
    }
    // Sorts by date, then by start time, as strings. The sort is stable, so equal keys keep items
    // before moved-away entries.
    return (items + away).sortedWith(compareBy({ it.date }, { it.time }))
}

/** Карточка изменения: день, время, группа, что случилось и причина; нажатие открывает тренировку. */
@Composable
private fun WeekChangeCard(change: WeekChange, onOpen: (WeekChange) -> Unit) {
    // The whole card is one tappable block, and a tap passes the change to the caller.
    Column(Modifier.fillMaxWidth().poolBlock(onClick = { onOpen(change) })) {
        Text(
            "${weekdayShort(weekdayOf(change.date))} ${formatDate(change.date)} · ${change.time} · ${change.group}",
            color = Ink, fontSize = 14.5.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold,
        )
        Tag(change.text, change.tone, Modifier.padding(top = 4.dp))
        // The reason line is shown only when the reason is non-blank.
        change.reason?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** Брони дорожек выбранного дня под сеткой; двойное нажатие открывает бронь. */
@Composable
private fun LaneBookings(bookings: List<LaneGridBooking>, onBookingDouble: (LaneGridBooking) -> Unit) {
    // With no bookings nothing is emitted at all, not even the padding.
    if (bookings.isEmpty()) return
    Column(Modifier.padding(horizontal = PoolScreenPadding).padding(top = 8.dp)) {
        // A single tap is a no-op; only a double tap opens a booking.
        bookings.forEach { b ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = {}, onDoubleClick = { onBookingDouble(b) })
                    .padding(vertical = 6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LaneTag("бронь")
                    Spacer(Modifier.width(6.dp))
                    Text(
                        b.title?.takeIf { it.isNotBlank() } ?: "Бронь дорожек",
                        color = laneInk, fontSize = 14.sp, lineHeight = 19.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    listOfNotNull(
                        "${b.startTime}–${b.endTime}",
                        lanesWords(b.lanes),
                        b.coachName?.takeIf { it.isNotBlank() } ?: "без тренера",
                    ).joinToString(" · "),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
            }
        }
    }
}

/** Пометка легенды: образец и что он значит. */
@Composable
private fun LegendChip(sample: String, meaning: String) {
    // Clip comes before background so the grey fill takes the rounded corners.
    Row(
        Modifier
            .clip(RoundedCornerShape(PoolCornerTiny))
            .background(Neutral100)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(sample, color = Ink, fontSize = 12.5.sp, lineHeight = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(" — $meaning", color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
    }
}

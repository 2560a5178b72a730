/*
 * Shows an admin editor for the pool's weekly timetable, one weekday at a time, as a grid of
 * 45-minute rows by lanes, each cell coloured by whether its first entry has a coach. The screen
 * reads everything from PoolScheduleViewModel state. timeRows builds the rows, and itemsAt with
 * rowsOf and rowOf decides which entries fall into each cell. Tapping a cell stores a Cell
 * snapshot of that cell's occupants and opens CellDialog. From there the admin can remove an entry
 * (after RemoveSlotDialog confirms), place a selected group or assign a coach, all through
 * view-model calls.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel as composeViewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.WEEKDAYS
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.PoolScheduleItem
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_file_text
import ru.pelvovan.app.ui.admin.AdminViewModel

/** Weekday of today as Mon=1..Sun=7; defaults to Monday when it can't be read. */
internal fun todayWeekday(): Int = try {
    LocalDate.parse(today()).dayOfWeek.isoDayNumber
} catch (_: Throwable) { 1 }

/**
 * The pool's schedule for one weekday as a grid: columns are lanes, rows are 45-minute slots.
 */
@Composable
fun PoolScheduleScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // The view model is built by a local factory from the pool's api, so it is tied to this
    // composable's ViewModel owner rather than to the passed AdminViewModel.
    val vm: PoolScheduleViewModel = composeViewModel(
        factory = viewModelFactory { initializer { PoolScheduleViewModel(pool.api) } },
    )
    val state by vm.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)

    // Which cell's dialog is open.
    var cell by remember { mutableStateOf<Cell?>(null) }

    // Rows are fixed, so they are computed once; lanes are rebuilt only when the lane count
    // changes, and a count of 0 yields no lane columns.
    val rows = remember { timeRows() }
    val lanes = remember(state.lanes) { (1..state.lanes).toList() }
    // Only entries for the selected weekday reach the grid; the switch buttons below change
    // state.weekday through showWeekday.
    val day = state.items.filter { it.weekday == state.weekday }
    // This uses all loaded items, not just `day`, so the count covers every weekday. Each entry is
    // counted, but a group's name is listed once.
    val unassigned = state.items.filter { it.coachLastName.isNullOrBlank() }

    Box(Modifier.fillMaxSize()) {
        PoolRefreshBox(state.loading, vm::load) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        ScreenHeader(
                            "Расписание чаши",
                            "неделя целиком · по одному дню за раз",
                            onBack,
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (wd in 1..7) {
                                PoolButton(
                                    text = weekdayShort(wd),
                                    onClick = { vm.showWeekday(wd) },
                                    variant = if (wd == state.weekday) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                                    fullWidth = true,
                                )
                            }
                        }
                        Text(
                            "В клетке — фамилия тренера. Нажмите на клетку, чтобы поставить группу, убрать тренировку или назначить тренера.",
                            Modifier.padding(top = 10.dp),
                            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                        )
                        if (unassigned.isNotEmpty()) {
                            Text(
                                "Без тренера: ${unassigned.size} — ${unassigned.map { it.groupName }.distinct().joinToString(", ")}",
                                Modifier.padding(top = 4.dp),
                                color = Magenta700, fontSize = 13.sp, lineHeight = 17.sp,
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        PoolButton("Выгрузить PDF", vm::openPdf, PoolButtonVariant.Secondary, fullWidth = true, icon = Res.drawable.ic_file_text)
                        Spacer(Modifier.height(14.dp))
                    }
                }
                // The spinner appears only before the first successful load; on a refresh after
                // that the grid stays visible and PoolRefreshBox shows progress.
                if (state.loading && !state.loaded) {
                    item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
                // The error block appears only when nothing has loaded yet. A blank error text
                // falls back to the generic hint, and retry calls the same load as
                // pull-to-refresh.
                if (!state.loading && !state.loaded) {
                    item {
                        ErrorState(
                            "Не удалось загрузить расписание",
                            state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь и повторите",
                            vm::load,
                        )
                    }
                }
                // Rows are emitted as separate lazy items, so only visible rows compose.
                if (state.loaded) {
                    item { LaneHeader(lanes) }
                    // The tapped cell's occupants are copied into Cell here, so the open dialog
                    // works from that list and doesn't follow later state updates.
                    items(rows.size) { r ->
                        GridRow(rows[r], r, rows, lanes, day) { lane, here ->
                            cell = Cell(state.weekday, rows[r].from, lane, here)
                        }
                    }
                    item { Spacer(Modifier.height(10.dp)) }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
        // Errors take precedence over plain messages in the toast; clearMessage is called to
        // dismiss whichever is shown.
        PoolToastHost(state.error ?: state.message, vm::clearMessage)
    }

    // The dialog is shown while `cell` is non-null, and closing it resets `cell`. Its remembered
    // fields are then discarded, so each opening starts with an empty query and no selection.
    cell?.let { c ->
        CellDialog(c, state, vm) { cell = null }
    }

    // A non-null pdf in state opens the viewer; closePdf is expected to clear it so the viewer
    // goes away.
    state.pdf?.let { FileViewer(it, vm::closePdf) }
}

@Composable
private fun LaneHeader(lanes: List<Int>) {
    // The 54dp spacer matches the width of the time label in GridRow, so each lane title lines up
    // over its column of cells.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding).padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(54.dp)) // hour-label gutter
        for (lane in lanes) {
            Text(
                "дор. $lane",
                Modifier.weight(1f),
                color = Neutral600, fontSize = 11.sp, lineHeight = 14.sp,
                letterSpacing = 0.5.sp, textAlign = TextAlign.Center,
            )
        }
    }
}

/** One hour row: the time label plus a cell per lane. */
@Composable
private fun GridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    day: List<PoolScheduleItem>,
    onCell: (Int, List<PoolScheduleItem>) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            row.from,
            Modifier.width(54.dp),
            color = Neutral600, fontSize = 12.5.sp, lineHeight = 16.sp,
        )
        for (lane in lanes) {
            // The cell content is recomputed from the whole day list for every lane of every row,
            // and the same list is passed on to the tap handler.
            val items = itemsAt(day, rows, rowIndex, lane, lanes)
            CellBox(row, lane, items, Modifier.weight(1f)) { onCell(lane, items) }
        }
    }
}

@Composable
private fun CellBox(row: TimeRow, lane: Int, here: List<PoolScheduleItem>, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only the first entry decides the colour: grey when the cell is empty, magenta when that
    // entry has no coach last name, cyan otherwise.
    val first = here.firstOrNull()
    val noCoach = first != null && first.coachLastName.isNullOrBlank()
    val bg = when {
        first == null -> Neutral200
        noCoach -> Magenta100
        else -> Cyan100
    }
    Box(
        modifier.height(44.dp).background(bg).clickable { onClick() }.padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (first != null) {
            val multi = here.size > 1
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // With several entries, the first two are shown as coach marks, falling back to
                // the first letter of the last name and then "?". For example, marks "И" and "П"
                // render as "И/" over "П". A single entry shows its full last name, or "?" when it
                // has none.
                Text(
                    if (multi) here.take(2).joinToString("/\n") { it.coachMark ?: it.coachLastName?.take(1) ?: "?" }
                    else if (noCoach) "?" else first.coachLastName ?: "",
                    color = if (noCoach) Magenta700 else Ink,
                    fontSize = if (multi) 11.sp else 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    lineHeight = if (multi) 13.sp else 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (multi) 2 else 1,
                )
                // An entry that doesn't start on the row's anchor shows its own start time.
                if (first.startTime != row.from) {
                    // The start time is compared as a string with the row's "HH:MM" label, so
                    // 07:30 in the 07:15 row is printed under the name.
                    Text(
                        first.startTime,
                        color = Neutral600, fontSize = 10.sp, lineHeight = 12.sp,
                    )
                }
                // Entries beyond the two named ones are summarised as a count; three entries show
                // "+1".
                if (here.size > 2) {
                    Text(
                        "+${here.size - 2}",
                        color = Cyan700, fontSize = 10.sp, lineHeight = 12.sp,
                    )
                }
            }
        }
    }
}

// ---------- data helpers ----------

/** The grid's rows: 45-minute slots from 06:30, the last one ending no later than 21:30. */
fun timeRows(): List<TimeRow> {
    val out = mutableListOf<TimeRow>()
    // Work is done in minutes since midnight: 6*60+30 = 390 is 06:30, and the bound 21*60+30 =
    // 1290 is 21:30.
    var m = 6 * 60 + 30
    // A row is added only if it fits whole. (1290 − 390) / 45 = 20 rows, from 06:30–07:15 to
    // 20:45–21:30.
    while (m + 45 <= 21 * 60 + 30) {
        val end = m + 45
        // The minutes field is the row's anchor, which rowOf and rowsOf compare against; the
        // labels are only for display.
        out.add(TimeRow("${two(m / 60)}:${two(m % 60)}", "${two(end / 60)}:${two(end % 60)}", m))
        m = end
    }
    return out
}

/**
 * The timetable entries occupying [(rowIndex, lane)]: those whose explicit [lane] covers it, or —
 * failing that — the unassigned entries placed onto the lanes left free in that hour, in order.
 */
private fun itemsAt(
    day: List<PoolScheduleItem>,
    rows: List<TimeRow>,
    rowIndex: Int,
    lane: Int,
    lanes: List<Int>,
): List<PoolScheduleItem> {
    // First the day's entries are narrowed to those whose row range includes this row, so a
    // multi-row entry appears in each row it spans.
    val here = day.filter { rowIndex in rowsOf(rows, it) }
    val placed = here.filter { it.lane != null }
    // An entry covers lanes lane..lane+span−1, with span raised to at least 1. Lane 2 with span 2
    // covers lanes 2 and 3, and span 0 covers just lane 2.
    val explicit = placed.filter { lane in (it.lane!!)..(it.lane + it.span.coerceAtLeast(1) - 1) }
    if (explicit.isNotEmpty()) return explicit
    // lanes taken by the placed entries in this hour
    val busy = placed.flatMap { it.lane!!..(it.lane + it.span.coerceAtLeast(1) - 1) }.toSet()
    val free = lanes.filterNot { it in busy }
    val unassigned = here.filter { it.lane == null }
    // The k-th free lane gets the k-th entry without a lane, in list order. With lanes 1..4 and
    // lanes 2–3 busy, the free lanes are [1, 4], so entries A and B land on 1 and 4. A third entry
    // without a lane has no cell, and a lane that isn't free gets idx −1.
    val idx = free.indexOf(lane)
    return if (idx in unassigned.indices) listOf(unassigned[idx]) else emptyList()
}

/** The row-range an entry occupies: from its start row to the last row anchored before its end. */
private fun rowsOf(rows: List<TimeRow>, item: PoolScheduleItem): IntRange {
    // An entry whose kind is null always occupies just its start row, whatever its end time.
    val start = rowOf(rows, item)
    if (item.kind == null) return start..start
    // End row: the last row after the start whose anchor is before the entry's end.
    val endMin = item.endTime?.let { e -> minutesOf(e) } ?: (minutesOf(item.startTime) + 45)
    var end = start
    // The end is the last row after the start whose anchor is strictly before the end. An entry
    // from 07:15 to 08:45 spans rows 07:15 and 08:00, but not the 08:45 row.
    for (r in rows.indices) {
        if (r > start && rows[r].minutes < endMin) end = r
    }
    return start..end
}

private fun rowOf(rows: List<TimeRow>, item: PoolScheduleItem): Int {
    val m = minutesOf(item.startTime)
    // A start is mapped to the last row anchored at or before it, so 07:30 falls in the 07:15 row
    // and anything after 20:45 falls in the last row. Starts before 06:30 give −1, which is
    // clamped to row 0.
    return rows.indexOfLast { m >= it.minutes }.coerceAtLeast(0)
}

/** "HH:MM:SS" / "HH:MM" → minutes since midnight. */
private fun minutesOf(time: String): Int {
    // Seconds are ignored, and a missing or non-numeric part counts as 0, so "07:30:00" gives 450
    // and "7" gives 420.
    val parts = time.split(':')
    val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val min = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0
    return h * 60 + min
}

/**
 * Pads a single-digit value to two characters for "HH:MM" labels, so 6 gives "06". Values of 10
 * and above pass through unchanged.
 */
private fun two(value: Int): String = if (value < 10) "0$value" else "$value"

// ---------- dialogs ----------

/** The per-cell drill-down: current occupants (each removable), add-group picker, assign coach. */
@Composable
private fun CellDialog(
    cell: Cell,
    state: PoolScheduleState,
    viewModel: PoolScheduleViewModel,
    onClose: () -> Unit,
) {
    // Query, selection, pending removal and lane mode live only as long as this dialog is in
    // composition.
    var query by remember { mutableStateOf("") }
    var selectedGroup by remember { mutableStateOf<Group?>(null) }
    // The entry awaiting confirmation of its removal.
    var removing by remember { mutableStateOf<PoolScheduleItem?>(null) }
    // Whether a newly-placed group shares the occupied lane (default) or takes a free one.
    var splitLane by remember { mutableStateOf(true) }
    // Occupants with an explicit lane decide whether the share-or-free-lane choice is offered and
    // which lane a shared placement uses.
    val placed = cell.here.filter { it.lane != null }

    // While a removal is pending, the confirmation replaces this dialog. Cancelling returns here,
    // and confirming removes by slotId and closes both dialogs.
    removing?.let { r ->
        RemoveSlotDialog(
            r,
            onCancel = { removing = null },
            onRemove = { viewModel.removeSlot(r.slotId); onClose() },
        )
        return
    }

    // A blank query matches every group. Otherwise it is matched case-folded against the group
    // name or its coach name, with a missing coach treated as an empty string.
    val matches = state.groups.filter {
        query.isBlank() || it.name.containsFolded(query) || (it.coachName ?: "").containsFolded(query)
    }

    // WEEKDAYS is indexed directly by the weekday number, the same way RemoveSlotDialog indexes
    // it.
    PoolDialog(
        title = "${WEEKDAYS[cell.weekday].replaceFirstChar { it.uppercase() }}, ${cell.from}",
        onDismiss = onClose,
        actions = {
            PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary)
            PoolButton("Поставить", {
                // Nothing is sent without a selected group, but the dialog closes either way. The
                // button is disabled in that case anyway.
                val g = selectedGroup
                if (g != null) {
                    val occupant = placed.firstOrNull()
                    // In share mode, the group goes onto the first placed occupant's lane with the
                    // extra true argument. Otherwise, or when no occupant has a lane, it goes to
                    // the tapped lane without that argument.
                    if (splitLane && occupant != null) {
                        viewModel.putGroup(g.id, cell.weekday, cell.from, occupant.lane!!, true)
                    } else {
                        viewModel.putGroup(g.id, cell.weekday, cell.from, cell.lane)
                    }
                }
                onClose()
            }, enabled = selectedGroup != null)
        },
    ) {
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            Text(
                "дорожка ${cell.lane}",
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(10.dp))

            // The choice is shown only when an occupant has a lane. splitLane starts true, so
            // sharing is what happens unless "На свободную" is picked.
            if (placed.isNotEmpty()) {
                run {
                    val occupant = placed.first()
                    Text(
                        "Дорожка занята: «${occupant.groupName}»${(occupant.coachMark ?: occupant.coachLastName)?.let { " ($it)" } ?: ""}. Новая группа поставится:",
                        color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        PoolButton(
                            "Делить дорожку", { splitLane = true },
                            if (splitLane) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            modifier = Modifier.weight(1f),
                        )
                        PoolButton(
                            "На свободную", { splitLane = false },
                            if (!splitLane) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }

            // Every occupant of the cell; each can be removed.
            for (occupant in cell.here) {
                Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(occupant.groupName, style = MaterialTheme.typography.titleSmall)
                            // The detail line joins only the parts present: coach name, lesson
                            // start when it differs from the water start, the water time range,
                            // and a note when no lane is set.
                            Text(
                                listOfNotNull(
                                    occupant.coachName?.takeIf { it.isNotBlank() },
                                    occupant.lessonStart?.takeIf { it != occupant.startTime }
                                        ?.let { "тренировка с $it" },
                                    "вода ${occupant.startTime}${occupant.endTime?.let { "–$it" } ?: ""}",
                                    if (occupant.lane == null) "дорожка не указана" else null,
                                ).joinToString(" · "),
                                color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        PoolButton("Убрать", { removing = occupant }, PoolButtonVariant.Ghost, destructive = true, fullWidth = false)
                    }
                    // This check reads coachName, while the grid colours cells by coachLastName.
                    if (occupant.coachName.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Tag("тренер не назначен", RowStatus.Crit)
                        Spacer(Modifier.height(6.dp))
                        // An empty coach list shows whether loading the coaches failed or there
                        // are simply none. In both cases the button row below stays empty.
                        if (state.coaches.isEmpty()) {
                            Text(
                                if (state.coachesFailed)
                                    "Не удалось загрузить список тренеров — потяните экран вниз."
                                else
                                    "Тренеров нет в списке — их заводит владелец в разделе «Персонал».",
                                color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                            )
                        } else {
                            Text(
                                "Назначить тренера группе:",
                                Modifier.padding(bottom = 6.dp),
                                color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                            )
                        }
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (c in state.coaches) {
                                // A coach without a name is labelled by phone. The coach is
                                // assigned by the occupant's groupId, so the change applies to the
                                // group rather than to this one slot, and the dialog then closes.
                                PoolButton(c.name.ifBlank { c.phone }, {
                                    viewModel.assignCoach(occupant.groupId, c.id); onClose()
                                }, PoolButtonVariant.Secondary, fullWidth = true)
                            }
                        }
                    }
                }
            }

            // Add a group to this cell.
            Text(
                if (cell.here.isEmpty()) "Какая группа встанет в эту воду" else "Поставить в этот час ещё группу",
                Modifier.padding(bottom = 5.dp),
                color = Ink.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 15.sp,
            )
            PoolField(query, { query = it }, placeholder = "название или тренер")
            Spacer(Modifier.height(8.dp))
            // The empty-result text tells apart three cases: loading the groups failed, no groups
            // exist, or the query matched nothing.
            if (matches.isEmpty()) {
                Text(
                    if (state.groups.isEmpty()) {
                        if (state.groupsFailed)
                            "Не удалось загрузить список групп — потяните экран вниз."
                        else
                            "Групп нет — их заводят в разделе «Группы»."
                    } else "Ничего не нашлось",
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                )
            }
            // At most 20 matches are listed; narrowing the query reaches the rest.
            for (g in matches.take(20)) {
                // Tapping the selected row clears the selection, and tapping another row replaces
                // it, so at most one group is selected.
                val chosen = selectedGroup?.id == g.id
                Row(
                    Modifier.fillMaxWidth().clickable { selectedGroup = if (chosen) null else g }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            g.name,
                            color = if (chosen) Cyan700 else Ink,
                            style = MaterialTheme.typography.titleSmall,
                            overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                        Text(
                            "${g.coachName?.takeIf { it.isNotBlank() } ?: "без тренера"} · ${g.enrolled}/${g.capacity}",
                            color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                        )
                    }
                    if (chosen) {
                        Spacer(Modifier.width(8.dp))
                        Tag("выбрана", RowStatus.Wait)
                    }
                }
            }
            // This note is shown whenever the cell has any occupant, independent of the lane-mode
            // choice.
            if (cell.here.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Эта дорожка занята — группа встанет на ближайшую свободную в тот же час.",
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
            }
        }
    }
}

/** Confirms removing one timetable entry. */
@Composable
private fun RemoveSlotDialog(
    item: PoolScheduleItem,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
) {
    PoolDialog(
        title = "Убрать тренировку?",
        onDismiss = onCancel,
        actions = {
            PoolButton("Отмена", onCancel, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onRemove, destructive = true)
        },
    ) {
        // The time shown prefers the lesson start over the water start, matching the "тренировка
        // с" detail line in CellDialog.
        Text(
            "«${item.groupName}», ${WEEKDAYS[item.weekday]} ${item.lessonStart ?: item.startTime} " +
                "перестанет проводиться. Записанные получат уведомление, будущие тренировки снимутся " +
                "из календаря.",
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
    }
}

/*
 * Renders one day's schedule for admins. It totals bookings, warnings and coach-less sessions from
 * SessionsState, then borrows a PoolWeekViewModel to load that day's lane cells into a grid. Two
 * effects keep the grid in step: one runs when the day, revision or loading flag changes, and the
 * other runs after the bookings view model bumps its revision. A tapped cell is kept in local
 * state and shown in the shared WeekCellDialog, whose save callback may switch the day before
 * opening the session.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.BarlowFamily
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolTheme
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

/** Сеансы одного дня: сводка, список и диалог выбранной ячейки. */
@Composable
private fun SessionsOfDay(
    state: SessionsState,
    viewModel: SessionsViewModel,
    bookings: LaneBookingsViewModel,
    onBack: () -> Unit,
) {
    PoolBackHandler(onBack = onBack)
    // Canceled sessions are left out of both totals. For example, sessions with booked 3, 5
    // (canceled) and 2 give booked = 5.
    val booked = state.sessions.filter { it.status != "canceled" }.sumOf { it.booked }
    val warned = state.sessions.filter { it.status != "canceled" }.sumOf { it.warned }
    // Сколько активных сеансов без тренера.
    val needAdmin = state.sessions.count { it.status != "canceled" && it.coachName.isNullOrBlank() }
    // Переиспользуем PoolWeekViewModel ради общего WeekCellDialog.
    val lanes = poolViewModel { PoolWeekViewModel(it.api, it.session) }
    val pwState by lanes.state.collectAsStateWithLifecycle()
    // Ячейка, открытая в диалоге.
    var viewedCell by remember { mutableStateOf<WeekCell?>(null) }
    // Загружаем неделю для выбранного дня.
    val lastDate = state.date; val lastRevision = state.revision; val lastLoading = state.loading
    // The keys are copied into locals so the effect restarts when any of date, revision or loading
    // changes. The body skips show() while sessions are still loading, so the cells load only once
    // loading has turned false.
    LaunchedEffect(lastDate, lastRevision, lastLoading) {
        if (!state.loading) lanes.show(state.date, state.revision)
    }
    // Перезагружаем ячейки после изменений в бронях.
    val bookState by bookings.state.collectAsStateWithLifecycle()
    LaunchedEffect(bookState.revision) {
        // Revision 0 counts as no booking change yet, so only later edits reload the cells on top
        // of the show() above.
        if (bookState.revision > 0) lanes.load()
    }
    // Forwards the dialog's day request to the bookings card for the given id and day id.
    val onOpenDay: (String, String) -> Unit = { id, dayId -> bookings.openCard(id, dayId) }
    // If the saved date is another day, the screen first switches to that day and then opens the
    // session by id. A null or identical date only opens it.
    val onSaveCard: (String, String?) -> Unit = { id, date ->
        if (date != null && date != state.date) viewModel.showDay(date)
        viewModel.open(id)
    }

    // Pull-to-refresh reloads only the sessions. The grid follows through the first effect once
    // loading ends.
    PoolRefreshBox(loading = state.loading, onRefresh = { viewModel.load() }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item("sod_header") {
                AdminScreenHeader(title = "Расписание", onBack = onBack)
                // The count of active sessions without a coach is shown in the oosCount tile.
                SessionSummaryTiles(booked = booked, warned = warned, oosCount = needAdmin, topPadding = 0.dp)
                Spacer(Modifier.height(14.dp))
            }
            item("sod_edit_cta") {
                Box(Modifier.padding(horizontal = 16.dp).fillMaxWidth()) {
                    // Opens the schedule editor for the whole current date rather than a single
                    // session.
                    AdminPillButton(text = "Редактировать день", onClick = { viewModel.showEditor(ScheduleEditSubject.Date(state.date)) }, modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(16.dp))
            }

            item("sod_slots_header") {
                Text("ЯЧЕЙКИ", style = TextStyle(fontFamily = BarlowFamily, fontWeight = FontWeight.W700, fontStyle = FontStyle.Italic, fontSize = 11.sp, letterSpacing = 1.4.sp), color = PoolTheme.colors.muted, modifier = Modifier.padding(horizontal = 16.dp))
                Spacer(Modifier.height(10.dp))
            }
            item("sod_grid") {
                // Пока ячейки грузятся, показываем заглушку.
                if (pwState.loading) {
                    // This placeholder sits above the grid rather than replacing it, so any cells
                    // already held in pwState still render below.
                    Box(
                        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().height(120.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("Загрузка ячеек…", style = PoolTheme.typography.body, color = PoolTheme.colors.muted)
                    }
                }
                // A tap stores the cell for the dialog and also passes it to lanes.open. A long
                // press asks to confirm removal, and the add action creates a cell at that
                // position.
                MobileCellGrid(
                    cells = pwState.cells,
                    onCellClick = { cell, _ -> viewedCell = cell; lanes.open(cell) },
                    onCellLongClick = { cell, _, _ -> lanes.confirmRemove(cell) },
                    onAddClick = { cell, _, _ -> lanes.addCell(cell) },
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(20.dp))
            }
        }
    }

    // The dialog stays open until its dismiss callback clears viewedCell.
    viewedCell?.let { vc ->
        WeekCellDialog(vc, { viewedCell = null }, onSaveCard, onOpenDay)
    }
}

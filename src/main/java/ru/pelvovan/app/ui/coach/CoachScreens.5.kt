package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.data.remote.Substitution
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

@Composable
private fun CoachScheduleBody(
    model: CoachViewModel,
    bookingsModel: LaneBookingsViewModel,
    onBack: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val bookingsState by bookingsModel.state.collectAsStateWithLifecycle()

    val onScheduleTab = state.subScreenTab == "schedule"
    // Nested screens replace the schedule while they are open.
    if (onScheduleTab && state.journalTab == "schedule") {
        // The journal replaces the list only when both the sub-screen and journal tabs are
        // "schedule".
        state.journalGroupId?.let {
            CoachJournalScreen(model, it)
            return
        }
    }
    if (state.myGroupsOpen) {
        CoachMyGroupsScreen(model)
        return
    }
    if (onScheduleTab) {
        state.details?.let {
            SessionDetailsScreen(it, model)
            return
        }
    }

    // The early returns above drop these effects from composition, so closing a nested screen
    // relaunches them and reloads all three lists.
    LaunchedEffect(Unit) { model.loadUpcoming(); model.loadGroups(); model.loadSubstitutions() }
    // When the lane bookings change while this screen is visible, re-fetch the current
    // schedule view. The revision seen on mount is remembered so mounting doesn't refetch.
    var lastBookingsRevision by remember { mutableStateOf(bookingsState.revision) }
    LaunchedEffect(bookingsState.revision) {
        if (bookingsState.revision == lastBookingsRevision) return@LaunchedEffect
        lastBookingsRevision = bookingsState.revision
        // Reloads the drilled day if one is open, otherwise the upcoming list.
        state.scheduleDay?.let { model.openScheduleDay(it) } ?: model.loadUpcoming()
    }
    // Substitution offer being declined; the confirmation dialog shows while it is set.
    val declining = remember { mutableStateOf<Substitution?>(null) }
    declining.value?.let { sub ->
        DeclineSubstitutionDialog(
            substitution = sub,
            state = state,
            onConfirm = { declineSubstitution(model, sub, declining) },
            onDismiss = { declining.value = null },
        )
    }
    // Rows per day: a single day group when drilled into one day, otherwise the upcoming
    // sessions, calendar events and lane bookings grouped by date.
    val scheduleDay = state.scheduleDay
    val data: List<ScheduleDayRows> = if (scheduleDay != null) {
        listOf(
            ScheduleDayRows(
                date = scheduleDay,
                sessions = state.daySessions.sortedBy { it.startsAt },
                calendar = state.dayCalendar,
                lanes = state.dayLanes,
            ),
        )
    } else {
        // Sort sessions within each day, then order days chronologically.
        val sByDay = state.upcoming.groupBy { it.date.take(10) }
        val cByDay = state.upcomingCalendar.groupBy { it.date.take(10) }
        val lByDay = state.upcomingLanes.groupBy { it.date.take(10) }
        (sByDay.keys + cByDay.keys + lByDay.keys)
            .sorted()
            .map { date ->
                ScheduleDayRows(
                    date = date,
                    sessions = sByDay[date].orEmpty().sortedBy { it.startsAt },
                    calendar = cByDay[date].orEmpty(),
                    lanes = lByDay[date].orEmpty(),
                )
            }
    }

    // Which list we reload on refresh and whose progress we spin.
    val refreshing = if (scheduleDay != null) state.refreshingDay else state.refreshingUpcoming
    // Groups reload with either list, but substitutions are not refetched.
    val onRefresh: () -> Unit = {
        if (scheduleDay != null) model.openScheduleDay(scheduleDay) else model.loadUpcoming()
        model.loadGroups()
    }

    // The earliest session that is neither cancelled nor finished is highlighted as next.
    val nextId = data.flatMap { it.sessions }
        .filter { it.status != "canceled" && notFinished(it.startsAt) }
        .minByOrNull { it.startsAt }
        ?.id

    PoolRefreshBox(refreshing, onRefresh) {
        LazyColumn(Modifier.fillMaxWidth()) {
                // The drilled day shows no empty text while it refreshes, so "no events" doesn't
                // flash during loading.
                scheduleDayRowsBlocks(
                    days = data,
                    scope = this@LazyColumn,
                    drilledDay = scheduleDay,
                    expandEvents = true,
                    dayKey = { it.date },
                    onRefresh = null,
                    emptyMatches = { d, day -> d.sessions.isEmpty() && d.calendar.isEmpty() && d.lanes.isEmpty() && !(refreshing && day == scheduleDay) },
                    emptyText = "Нет событий за этот день",
                ) { day ->
                    SessionGroupRow(day.sessions, onClick = { id -> model.openSession(id) }, leadingId = nextId)
                    day.calendar.forEach { ev -> EventRow(ev) }
                    // The end time comes from the first slot on the same lane and is null when no
                    // slot matches.
                    day.lanes.forEach { b ->
                        LaneBookingRow(
                            booking = b,
                            subtitle = "Инструктор: ${b.coachName ?: "не назначен"}",
                            endTime = state.scheduleSlots.firstOrNull { it.lane == b.lane }?.endTime,
                            editable = true,
                            onCancel = { bookingsModel.cancel(b) },
                            onAction = { action, reason -> bookingsModel.act(b, action, reason) },
                        )
                    }
                }

            if (state.dayHasMore && scheduleDay != null) item {
                val dayKey = scheduleDay
                // Keyed on the session count, so each page that arrives relaunches the effect and
                // fetches the next while the footer stays visible. Loading stops once dayHasMore
                // turns false and the footer leaves the list.
                LaunchedEffect(state.daySessions.size, dayKey) { model.loadMoreDay(dayKey) }
                LoadMoreFooter(loading = true, variant = LoadMoreVariant.Indicator)
            }
        }
    }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

// Content of the day's session list: header with the day stepper, counters and notices,
// the lanes window, the loading, empty and error states, and the sessions themselves.
private fun sessionsOfDayContent(
    state: SessionsState,
    weekVm: PoolWeekViewModel,
    vm: SessionsViewModel,
    onLaneClick: (String, String) -> Unit,
    onBookingClick: (String, String) -> Unit,
    onBack: () -> Unit,
    waitingCount: Int,
    warnedAbsentCount: Int,
    noTrainerCount: Int,
    weekState: State<PoolWeekState>,
    selectedCell: MutableState<WeekCell?>,
    bookingsVm: LaneBookingsViewModel,
    lazyScope: LazyListScope,
) {
    lazyScope.item {
        Column(
            Modifier.padding(horizontal = PoolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader(
                "Тренировки",
                dayTitle(state.date),
                onBack,
            )
            val date = state.date
            DayStepper(
                date,
                vm::onDayPick,
                onStep = vm::onDayStep,
            )
            if (state.sessions.isNotEmpty()) {
                // listOfNotNull drops the absence notice when the count is zero. For example, 0
                // warned gives two parts joined by " · ", while 2 warned adds a third.
                val list = listOfNotNull(
                    lessons(state.sessions.size),
                    "ожидается $waitingCount",
                    warnedAbsentCount.takeIf { it > 0 }?.let { "предупредили о пропуске: $it" },
                )
                Text(
                    list.joinToString(" · "),
                    Modifier.padding(top = 10.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            if (noTrainerCount > 0) {
                Text(
                    "Без тренера: $noTrainerCount — назначьте в «Расписании чаши» или в группе.",
                    Modifier.padding(top = 4.dp),
                    color = Magenta700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
        }
    }
    // The lanes window is added on every state, including loading and error.
    lazyScope.lanesWindow(
        state.date,
        weekState.value,
        weekVm,
        { selectedCell.value = it },
        vm::onLaneChanged,
        onLaneClick,
        onBookingClick,
        { sessionsOfDayAsk(bookingsVm, state) },
    )
    // The spinner appears only when nothing is on screen yet; a reload over an existing list keeps
    // the old rows visible instead.
    if (state.loading && state.sessions.isEmpty()) {
        lazyScope.item {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
    // The loaded flag tells a day that really has no sessions apart from a load that failed before
    // any data arrived.
    if (!state.loading && state.sessions.isEmpty()) {
        lazyScope.item {
            if (state.loaded) {
                EmptyState(
                    "В этот день тренировок нет",
                    "Тренировки появляются из расписания чаши — загляните в соседний день.",
                )
            } else {
                // A null or blank error falls back to the generic connectivity hint, so the error
                // state never shows an empty message.
                val errorState = state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь и повторите"
                ErrorState(
                    "Не удалось загрузить день",
                    errorState,
                    vm::onRetry,
                )
            }
        }
    }
    if (state.sessions.isNotEmpty()) {
        // This fixed key shares the key space with session ids, so no session may use it as an id.
        lazyScope.item("sessions-gap") {
            Spacer(Modifier.height(10.dp))
        }
    }
    // Session ids serve as item keys, so they must be unique in the list; Compose rejects
    // duplicate keys in one lazy list.
    lazyScope.items(state.sessions, key = { it.id }) { session ->
        SessionRow(session, vm)
    }
    lazyScope.item {
        Spacer(Modifier.height(24.dp))
    }
}

// Past days have nothing to ask for, so the request goes without a date.
private fun sessionsOfDayAsk(model: LaneBookingsViewModel, state: SessionsState) {
    val date = state.date
    // Today itself is not in the past, so it still passes its date.
    model.ask(if (date < today()) null else date)
}

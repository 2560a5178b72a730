package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.ui.admin.poolTimePickerColors
import ru.pelvovan.app.ui.common.LaneBookingsState

/**
 * Both the content and the buttons receive the same caller-owned state holders, so the day and
 * reason typed in the content are what the move button reads.
 */
@Composable
private fun MoveSessionDialogButtons(
    onDismiss: () -> Unit,
    model: SessionsViewModel,
    timeState: TimePickerState,
    canMove: Boolean,
    dayState: MutableState<String>,
    reasonState: MutableState<String>
) {
    PoolButton("\u041E\u0442\u043C\u0435\u043D\u0430", onDismiss, PoolButtonVariant.Secondary)
    // Disabled whenever canMove is false, so the move cannot be sent for a slot the content flags
    // with its warning.
    PoolButton("\u041F\u0435\u0440\u0435\u043D\u0435\u0441\u0442\u0438", {
        // Day, time and reason are read at click time, so the latest edits are sent; surrounding
        // whitespace is trimmed from the reason only when sending, never in the field.
        model.move(selectedDay(dayState), timeState.asText(), reason(reasonState).trim())
        // The dialog closes right after the move is requested, without waiting for any result from
        // the model.
        onDismiss()
    }, enabled = canMove)
}

@Composable
private fun MoveSessionDialogContent(
    session: Session,
    timeState: TimePickerState,
    canMove: Boolean,
    dayState: MutableState<String>,
    reasonState: MutableState<String>
) {
    // Scrolling keeps the time picker and the warning reachable when the dialog is shorter than
    // its content.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Shows the session's current group, day and start time, taken from the session as passed
        // in.
        Text(
            "\u041F\u0435\u0440\u0435\u0435\u0434\u0435\u0442 \u0442\u043E\u043B\u044C\u043A\u043E \u044D\u0442\u0430 " +
                    "\u0442\u0440\u0435\u043D\u0438\u0440\u043E\u0432\u043A\u0430 \u2014 ${session.groupName}, " +
                    "\u0441\u0435\u0439\u0447\u0430\u0441 ${dayTitle(session.date)}, " +
                    "${session.startsAt.formatTime()}. \u0417\u0430\u043F\u0438\u0441\u0438 " +
                    "\u0441\u043E\u0445\u0440\u0430\u043D\u044F\u0442\u0441\u044F, " +
                    "\u0440\u043E\u0434\u0438\u0442\u0435\u043B\u044F\u043C \u0443\u0439\u0434\u0451\u0442 \u0443\u0432\u0435\u0434\u043E\u043C\u043B\u0435\u043D\u0438\u0435.",
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The field holds no value of its own; every change goes through dayState, so it survives
        // recomposition.
        DateField(
            value = selectedDay(dayState),
            onValueChange = { setSelectedDay(dayState, it) },
            label = "\u041D\u043E\u0432\u044B\u0439 \u0434\u0435\u043D\u044C",
        )
        Spacer(Modifier.height(12.dp))
        PoolField(
            value = reason(reasonState),
            onValueChange = { setReason(reasonState, it) },
            label = "\u041F\u0440\u0438\u0447\u0438\u043D\u0430 \u2014 \u0435\u0451 " +
                    "\u0443\u0432\u0438\u0434\u044F\u0442 \u0437\u0430\u043F\u0438\u0441\u0430\u043D\u043D\u044B\u0435",
            placeholder = "\u0427\u0430\u0448\u0443 \u0437\u0430\u043D\u044F\u043B\u0438 " +
                    "\u0441\u043E\u0440\u0435\u0432\u043D\u043E\u0432\u0430\u043D\u0438\u044F",
        )
        Spacer(Modifier.height(14.dp))
        Text("\u041D\u043E\u0432\u043E\u0435 \u0432\u0440\u0435\u043C\u044F", color = Ink.copy(alpha = 0.7f),
            fontSize = 12.sp, lineHeight = 15.sp)
        Spacer(Modifier.height(5.dp))
        TimePicker(timeState, colors = poolTimePickerColors())
        // The spacer sits inside the branch, so no gap is left when the warning is hidden.
        if (!canMove) {
            Spacer(Modifier.height(10.dp))
            Text(
                "\u041F\u0435\u0440\u0435\u043D\u0435\u0441\u0442\u0438 \u043C\u043E\u0436\u043D\u043E " +
                        "\u0442\u043E\u043B\u044C\u043A\u043E \u043D\u0430 \u0431\u0443\u0434\u0443\u0449\u0435\u0435 \u0432\u0440\u0435\u043C\u044F.",
                color = Magenta700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

// Accessors and setters for the state holders used by the session screens.

private fun adminSessionsState(state: State<SessionsState>): SessionsState {
    // Reading value during composition subscribes the caller, so a new state triggers
    // recomposition.
    return state.value
}

private fun weekState(state: State<PoolWeekState>): PoolWeekState {
    return state.value
}

/**
 * Assigning a MutableState notifies Compose, and composables that read it recompose.
 */
private fun setWeekCell(s: MutableState<WeekCell?>, cell: WeekCell) {
    s.value = cell
}

private fun laneBookingsState(state: State<LaneBookingsState>): LaneBookingsState {
    return state.value
}

private fun rosterSessionsState(state: State<SessionsState>): SessionsState {
    return state.value
}

private fun setRosterEntry(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterEntry2(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterEntry3(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterEntry4(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterText(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setRosterText2(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setCommentText(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setSkillText(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setSelectedDay(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setReason(s: MutableState<String>, s2: String) {
    s.value = s2
}

package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Substitution
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_plus
import ru.pelvovan.app.ui.common.LaneBookingsViewModel

/**
 * Reads the value held by the state.
 */
private fun coachScheduleBodyLambda7(state: MutableState<Int>): Int {
    return state.value
}

/**
 * Writes the value, which replaces whatever the state held before.
 */
private fun coachScheduleBodyLambda8(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Returns the stored substitution, or null when none is set.
 */
private fun coachScheduleBodyLambda11(state: MutableState<Substitution?>): Substitution? {
    return state.value
}

/**
 * The decline goes to the model first; only then does coachScheduleBodyLambda12 get the same state
 * with null.
 */
private fun coachScheduleBodyLambda13_0_0(
    model: CoachViewModel,
    substitution: Substitution,
    state: MutableState<Substitution?>,
) {
    model.declineSubstitution(substitution.id)
    coachScheduleBodyLambda12(state, null)
}

@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.coachScheduleBodyLambda23_0_0(
    days: List<ScheduleDayRows>,
    isLoading: Boolean,
    selectedDay: String?,
    onBack: () -> Unit,
    model: CoachViewModel,
    laneBookings: LaneBookingsViewModel,
    state: State<CoachState>,
    declineTarget: MutableState<Substitution?>,
    dayContext: String,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // With no selected day the subtitle is null; otherwise the formatted day starts with
            // an uppercase letter.
            val subtitle = selectedDay?.let { formatDay(it).replaceFirstChar { c -> c.uppercase() } }
            ScreenHeader("Моё расписание", subtitle, onBack)
            // A selected day shows the day picker and books a lane for that day; without one, both
            // buttons use today().
            if (selectedDay != null) {
                ScheduleDayPicker(selectedDay, model)
                PoolButton(
                    text = "Забронировать дорожку",
                    onClick = { laneBookings.ask(selectedDay) },
                    variant = PoolButtonVariant.Secondary,
                    fullWidth = true,
                    icon = Res.drawable.ic_plus,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            } else {
                Text(
                    "Две недели вперёд. Нажмите на тренировку — откроется ведомость.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                FlowRow(
                    modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    PoolButton(
                        text = "Другой день",
                        onClick = { model.openScheduleDay(today()) },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = true,
                        icon = Res.drawable.ic_calendar,
                    )
                    PoolButton(
                        text = "Забронировать дорожку",
                        onClick = { laneBookings.ask(today()) },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = true,
                        icon = Res.drawable.ic_plus,
                    )
                }
            }
        }
    }
    // The pending list is read once per call, and the block is skipped entirely when nothing is
    // offered.
    val pending = coachScheduleBodyLambda0(state).myPendingSubstitutions
    if (pending.isNotEmpty()) {
        // A fixed key keeps this item's identity stable while the list around it changes.
        item("sub-offers") {
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text(
                    if (pending.size == 1) "Вам передают тренировку" else "Вам передают тренировки",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                Text(
                    "Примите — и тренировка встанет в расписание вместе с группой и ведомостью. До ответа её ведёт прежний тренер.",
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                for (substitution in pending) {
                    Spacer(Modifier.height(10.dp))
                    // The state is read again for each substitution so the time text uses the
                    // current state.
                    Text(
                        "${substitution.fromCoach} · ${substitutionWhen(coachScheduleBodyLambda0(state), substitution)}",
                        color = Ink,
                        fontSize = 14.5.sp,
                        lineHeight = 19.sp,
                    )
                    // A note or clash that is null or blank adds no line at all.
                    substitution.note?.takeIf { it.isNotBlank() }?.let { note ->
                        Text(
                            "«$note»",
                            color = Neutral700,
                            fontSize = 13.5.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    substitution.clash?.takeIf { it.isNotBlank() }?.let { clash ->
                        Text(
                            "В это время у вас своя тренировка: $clash",
                            color = Magenta700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        PoolButton(
                            text = "Принять",
                            onClick = { coachScheduleBodyLambda23_0_0_1_0_0_4_0_0(model, substitution) },
                            fullWidth = true,
                        )
                        // Accept passes the model directly, while Decline passes declineTarget
                        // instead, so declining goes through the stored target rather than calling
                        // the model here.
                        PoolButton(
                            text = "Отказаться",
                            onClick = { coachScheduleBodyLambda23_0_0_1_0_0_4_1_0(substitution, declineTarget) },
                            variant = PoolButtonVariant.Ghost,
                            fullWidth = true,
                        )
                    }
                }
            }
        }
    }
    // Empty-state card only when every day is empty and nothing is loading.
    if (days.all { it.empty } && !isLoading) {
        item {
            coachScheduleBodyLambda23_0_0_3(selectedDay, model, state, this)
        }
    }
    // Only non-empty days get list items, so the index a day has here is its position among
    // visible days, not in days.
    val visibleDays = days.filter { !it.empty }
    itemsIndexed(visibleDays) { _, day ->
        coachScheduleBodyItemContent(visibleDays, model, dayContext, laneBookings, this, day)
    }
}

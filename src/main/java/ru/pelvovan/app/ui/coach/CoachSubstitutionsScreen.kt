/*
 * Lists the coach's handoffs of training sessions, both given and received, from CoachViewModel
 * state, followed by upcoming sessions that can be given away. On entry it asks the view model to
 * load handoffs and upcoming sessions. Tapping Give stores that session in local giving state and
 * requests free coaches for it. Choosing a coach offers the handoff and closes the dialog. Row
 * buttons depend on the handoff status and on whether the current coach is the sender.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.Substitution

/** «Передачи»: тренировки, которые тренер отдаёт другому тренеру, и те, что отдают ему. */
@Composable
fun CoachSubstitutionsScreen(viewModel: CoachViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The session being given away; null means the coach-choice dialog is closed.
    var giving by remember { mutableStateOf<Session?>(null) }
    LaunchedEffect(Unit) {
        viewModel.loadSubstitutions()
        viewModel.loadUpcoming()
    }
    PoolBackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader("Передачи", "тренировки, которые вы отдаёте и которые отдают вам", onBack = onBack)
            }
        }
        // Only the handoff list gets an empty state; the give-away section always appears.
        if (state.substitutions.isEmpty()) item(content = ComposableSingletonsCoachSubstitutionsScreen.noHandoffsEmptyState)
        items(state.substitutions, key = { it.id }) { sub -> DeedRow(substitutionDeed(viewModel, state, sub)) }
        item { SectionKicker("Отдать тренировку", Modifier.padding(horizontal = PoolScreenPadding)) }
        // Canceled sessions are left out. The "give-" prefix keeps these keys apart from the
        // handoff ids in the same LazyColumn.
        items(state.upcoming.filter { it.status != "canceled" }, key = { "give-" + it.id }) { session ->
            DeedRow(
                CoachDeed(
                    RowStatus.Info,
                    coachDayTitle(session.date, session.startsAt).replaceFirstChar { it.uppercase() } +
                        ", ${formatTime(session.startsAt)} · ${session.groupName}",
                    actions = {
                        PoolButton("Отдать", {
                            // Sets the session before requesting coaches, so the dialog opens at
                            // once and shows the search line while the list loads.
                            giving = session
                            viewModel.loadFreeCoaches(session.id)
                        }, PoolButtonVariant.Secondary, compact = true)
                    },
                ),
            )
        }
    }
    giving?.let { session ->
        PoolDialog("Кому отдать тренировку?", { giving = null }, actions = {
            PoolButton("Отмена", { giving = null }, PoolButtonVariant.Secondary)
        }) {
            if (state.freeCoachesLoading) Text("Ищем свободных тренеров…", color = Neutral700, fontSize = 14.sp)
            state.freeCoaches.forEach { coach ->
                PoolButton(
                    coach.name + if (coach.busy.isNotEmpty()) " · занят в это время" else "",
                    {
                        // The dialog closes straight after the offer call, without waiting for its
                        // result.
                        viewModel.offerSubstitution(session.id, coach.id)
                        giving = null
                    },
                    PoolButtonVariant.Secondary,
                    fullWidth = true,
                )
            }
        }
    }
    // An error is shown in place of a message when both are set.
    PoolToastHost(state.error ?: state.message, viewModel::clearMessage)
}

/** Строка передачи: кто кому, когда, ответ и что с ней можно сделать. */
private fun substitutionDeed(viewModel: CoachViewModel, state: CoachState, sub: Substitution): CoachDeed {
    // The handoff is the coach's own when they are its sender; otherwise it was given to them.
    val mine = sub.fromCoachId == state.myId
    // Any status besides the three named ones reads as canceled.
    val answer = when (sub.status) {
        "pending" -> "ждёт ответа"
        "accepted" -> "принята"
        "declined" -> "отклонена"
        else -> "отменена"
    }
    // Only pending handoffs show the Wait status; all others show Info.
    return CoachDeed(
        status = if (sub.status == "pending") RowStatus.Wait else RowStatus.Info,
        title = if (mine) "Вы отдаёте: ${sub.toCoach}" else "${sub.fromCoach} отдаёт вам",
        subtitle = substitutionWhen(state, sub) + " · " + answer,
        note = sub.note?.takeIf { it.isNotBlank() }?.let { "«$it»" },
        actions = {
            when {
                // A pending outgoing handoff can be canceled, and a pending incoming one accepted
                // or declined. Any other status only offers to hide the row.
                sub.status == "pending" && mine ->
                    PoolButton("Отменить", { viewModel.cancelSubstitution(sub.id) }, PoolButtonVariant.Ghost, destructive = true, compact = true)
                sub.status == "pending" -> {
                    PoolButton("Принять", { viewModel.acceptSubstitution(sub.id) }, compact = true)
                    PoolButton("Отказаться", { viewModel.declineSubstitution(sub.id) }, PoolButtonVariant.Ghost, compact = true)
                }
                else -> PoolButton("Убрать", { viewModel.hideSubstitution(sub.id) }, PoolButtonVariant.Ghost, compact = true)
            }
        },
    )
}

/*
 * Renders one roster row of the session details list when invoked with an index into the roster
 * entries. Most row actions do not act directly: they store the tapped entry or post in one of the
 * MutableState holders, where other code can observe it. Upload and send actions instead call the
 * view model with a target built for that athlete. Actions meant only for group members are passed
 * as null for guests and for athletes who left the group.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.pelvovan.app.data.local.PendingMark
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails

/** Content of one roster row in the session details list. */
private class SessionDetailsRosterItem(
    private val items: List<RosterEntry>,
    private val groupTarget: MediaTarget,
    private val canceled: Boolean,
    private val waiting: Map<Any?, PendingMark>,
    private val viewModel: CoachViewModel,
    private val feed: List<MediaPost>,
    private val details: SessionDetails,
    private val session: Session,
    private val fee: State<FeeState>,
    private val commentFor: MutableState<Any?>,
    private val skillFor: MutableState<Any?>,
    private val unmarking: MutableState<Any?>,
    private val cameAnyway: MutableState<Any?>,
    private val state: State<CoachUiState>,
    private val revoking: MutableState<Any?>,
    private val remindOf: MutableState<Any?>,
    private val chatWith: MutableState<Any?>,
    private val absentOf: MutableState<Any?>,
    private val feeOn: Boolean,
    private val feeAsk: MutableState<Any?>,
    private val feeUndo: MutableState<Any?>,
    private val medalFor: MutableState<Any?>
) {
    /**
     * Must be called from a composable context, because it uses remember and reads State values
     * during composition.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index has to be within items, or the list lookup throws IndexOutOfBoundsException.
        val entry = items[index]
        // Narrows the group target to this athlete; its jobKey selects the upload job in
        // mediaJobs, and sentFor checks the feed against it.
        val target = groupTarget.copy(athleteId = entry.athleteId, fullName = entry.fullName)
        // A canceled session renders every row with present set to false.
        val enabled = !canceled
        // Null when this athlete has no pending mark.
        val mark = waiting[entry.athleteId]
        // Guests and athletes who left the group get no remind, chat, absence actions.
        val member = entry.kind !in GUEST_KINDS && !entry.leftGroup
        // Each remember keyed on entry keeps the same lambda across recompositions until the entry
        // changes. Each takeIf yields null when its condition fails. A guest gets null onRemind,
        // onChat, absence and onAbsence, and onChat is also null when substitutedFrom is not
        // blank. kidLinked and feeEvent become null when feeOn is false, but feeBusy is still
        // passed.
        RosterRow(
            entry = entry,
            present = enabled,
            pending = mark,
            viewModel = viewModel,
            onOpenComment = remember(entry) { { commentFor.value = entry } },
            onOpenSkill = remember(entry) { { skillFor.value = entry } },
            onUnmark = remember(entry) { { unmarking.value = entry } },
            onCameAnyway = remember(entry) { { cameAnyway.value = entry } },
            uploadJob = state.value.mediaJobs[target.jobKey],
            sent = sentFor(feed, target),
            onSendPost = remember(viewModel, target) { { viewModel.sendPost(target) } },
            onUndoSend = remember(viewModel, target) { { viewModel.undoSendPost(target) } },
            onRevokePost = remember { { post: MediaPost -> revoking.value = post } },
            showRemind = member,
            payMonth = details.payMonth,
            onRemind = remember(entry) { { remindOf.value = entry } }.takeIf { member },
            reminding = state.value.reminding,
            onChat = remember(entry, viewModel, session) { { viewModel.openChat(entry.athleteId, "Тренировка ${session.lessonTime}") { chatWith.value = entry } } }.takeIf { member && session.substitutedFrom.isNullOrBlank() },
            absence = state.value.absence[entry.athleteId]?.takeIf { member },
            onAbsence = remember(entry) { { absentOf.value = entry } }.takeIf { member && state.value.absenceReady },
            kidLinked = fee.value.kids[entry.athleteId].takeIf { feeOn },
            feeEvent = fee.value.event.takeIf { feeOn },
            feeBusy = fee.value.busy,
            onFeeAsk = remember(fee, entry) { { feeAsk.value = entry } },
            onFeeUndo = remember(fee, entry) { { feeUndo.value = entry } },
            onMedal = remember(entry) { { medalFor.value = entry } },
        )
    }
}

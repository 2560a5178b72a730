/*
 * Renders one entry of a lazy notification list: it takes the item at the given index, treats it
 * as new when it has no read time, and passes it to NotificationRow along with callbacks and
 * values taken from the UI state. Most callbacks are wrapper objects kept with remember and keyed
 * on what they capture, so they survive recomposition. The fix, reply and guardian values are
 * worked out again from state.value on every pass. The MutableState holders come from the caller
 * and are handed to the callback objects rather than read here.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.NotificationItem

// Content of one notification row in the home screen list.
internal class ClientHomeNotificationItemContent(
    private val items: List<NotificationItem>,
    private val viewModel: ClientViewModel,
    private val state: State<ClientUiState>,
    private val onOpenSection: (String) -> Unit,
    private val openableSections: Set<String>,
    private val removingNote: MutableState<NotificationItem?>,
    private val certKind: MutableState<String?>,
    private val certFor: MutableState<MutableList<NotificationItem>?>,
    private val askPrefill: MutableState<String?>,
    private val writeCoach: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index lies outside items.
        val n = this.items[index]
        // A notification without a read time is still new.
        val isNewItem = n.readAt == null
        val onMarkRead = remember(viewModel) { ClientHomeNoteAction(viewModel) }
        val onRemove = remember(n) { ClientHomeRemoveNote(n, removingNote) }
        // Keyed on the State holder and the item; the holder itself, not its current value, goes
        // to the request object.
        val onRequestCert = remember(state, n) {
            ClientHomeCertRequest(n, this.state, this.certKind, this.certFor)
        }
        // With no keys, this object is built once and kept for as long as this item stays in the
        // composition.
        val onAskCoach = remember { ClientHomeAskPrefill(askPrefill) }
        // Reading state.value here makes the item recompose whenever the UI state changes.
        val onFixRequest = fixRequestAction(state.value, n, viewModel)
        val onWriteCoach1 = remember(viewModel) {
            ClientHomeViewModelRef(viewModel)
        }
        val replyAction = coachReplyTarget(state.value, n)
        val onWriteCoach2 = remember { ClientHomeCoachWriter(writeCoach) }
        val guardianRequest = guardianAskOf(state.value, n)
        val guardianBusy = state.value.guardianBusy
        val onAnswerGuardian = remember(viewModel) {
            ClientHomeGuardianAsk(viewModel)
        }
        NotificationRow(
            n,
            isNewItem,
            onMarkRead,
            onRemove,
            onRequestCert,
            onAskCoach,
            onOpenSection,
            this.openableSections,
            onFixRequest,
            onWriteCoach1,
            replyAction,
            onWriteCoach2,
            guardianRequest,
            guardianBusy,
            onAnswerGuardian,
        )
    }
}

package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.ChatMessage

/**
 * Bubble handler that marks the message for forwarding to the admin.
 */
internal class CoachChatBranchForwardAdminAction(
    private val message: ChatMessage,
    private val forwarding: MutableState<HandoffAsk?>,
) : () -> Unit {
    override operator fun invoke() {
        // The shared state holds one request, so this replaces any pending handoff.
        forwarding.value = HandoffAsk(message, Handoff.Admin)
    }
}

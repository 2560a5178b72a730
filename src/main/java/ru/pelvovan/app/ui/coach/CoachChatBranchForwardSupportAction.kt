package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.ChatMessage

/**
 * Bubble handler that marks the message for forwarding to support.
 */
internal class CoachChatBranchForwardSupportAction(
    private val message: ChatMessage,
    private val forwarding: MutableState<HandoffAsk?>,
) : () -> Unit {
    override operator fun invoke() {
        // Shares the admin handler's state, so this overwrites any pending admin request.
        forwarding.value = HandoffAsk(message, Handoff.Support)
    }
}

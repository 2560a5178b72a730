package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.ChatMessage

/**
 * Bubble acknowledge handler: acknowledges the given message through the
 * view model.
 */
internal class CoachChatBranchAckAction(
    private val viewModel: CoachViewModel,
    private val message: ChatMessage,
) : () -> Unit {
    /**
     * Acknowledges by message id only; the rest of the message is not used.
     */
    override operator fun invoke() {
        viewModel.ackChat(message.id)
    }
}

package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.ChatCoachRow

/**
 * ChatQueueRow click handler: opens the chat for the row through
 * [CoachViewModel.openChat].
 */
internal class CoachChatHubOpenChatAction(
    private val viewModel: CoachViewModel,
    private val row: ChatCoachRow,
) : () -> Unit {
    override operator fun invoke() {
        // Opens the row captured at construction, not the row currently shown.
        viewModel.openChat(row)
    }
}

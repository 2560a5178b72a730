package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.ChatPeerRow

/**
 * PeerQueueRow click handler: opens the selected peer through the view model.
 */
internal class CoachChatCoachesOpenPeerAction(
    private val viewModel: CoachViewModel,
    private val row: ChatPeerRow,
) : () -> Unit {
    override operator fun invoke() {
        // Uses the row captured at construction, not whatever row is shown later.
        viewModel.openPeer(row)
    }
}

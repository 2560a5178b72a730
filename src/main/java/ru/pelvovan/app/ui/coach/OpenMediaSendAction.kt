package ru.pelvovan.app.ui.coach

/**
Open the media-send sheet for [target].
 */
internal class OpenMediaSendAction(
    private val viewModel: CoachViewModel,
    private val target: MediaTarget,
) : () -> Unit {
    override fun invoke() {
        // The sheet is tied to the target fixed at construction.
        viewModel.openMediaSend(target)
    }
}

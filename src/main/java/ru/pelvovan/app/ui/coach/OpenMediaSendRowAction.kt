package ru.pelvovan.app.ui.coach

/** Открывает отправку медиа для [target] через [CoachViewModel.openMediaSend]. */
internal class OpenMediaSendRowAction(private val viewModel: CoachViewModel, private val target: MediaTarget) : () -> Unit {
    /**
     * Passes the whole target; the retry action uses only its jobKey.
     */
    override fun invoke() { viewModel.openMediaSend(target) }
}

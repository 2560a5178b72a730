package ru.pelvovan.app.ui.coach

internal class RetryMediaRowAction(private val viewModel: CoachViewModel, private val target: MediaTarget) : () -> Unit {
    /**
     * Retries by target.jobKey alone; no other target field reaches retryMedia.
     */
    override fun invoke() { viewModel.retryMedia(target.jobKey) }
}

package ru.pelvovan.app.ui.coach

/**
Retry the media job of [target] by its job key.
 */
internal class RetryMediaAction(
    private val viewModel: CoachViewModel,
    private val target: MediaTarget,
) : () -> Unit {
    override fun invoke() {
        // Retries by the target's job key, not the target itself.
        viewModel.retryMedia(target.jobKey)
    }
}

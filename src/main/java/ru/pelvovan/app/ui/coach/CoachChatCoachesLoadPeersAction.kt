/*
 * Wraps loadPeers as a no-argument function object bound to one view model.
 */
package ru.pelvovan.app.ui.coach

/** Bound reference to [CoachViewModel.loadPeers]. */
internal class CoachChatCoachesLoadPeersAction(
    private val viewModel: CoachViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.loadPeers()
    }
}

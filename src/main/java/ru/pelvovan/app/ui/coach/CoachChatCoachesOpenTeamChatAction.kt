/*
 * Wraps openTeamChat as a no-argument function object bound to one view model.
 */
package ru.pelvovan.app.ui.coach

/** Bound reference to [CoachViewModel.openTeamChat]. */
internal class CoachChatCoachesOpenTeamChatAction(
    private val viewModel: CoachViewModel,
) : () -> Unit {
    override operator fun invoke() {
        viewModel.openTeamChat()
    }
}

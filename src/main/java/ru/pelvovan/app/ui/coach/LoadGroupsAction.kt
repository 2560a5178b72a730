package ru.pelvovan.app.ui.coach

/**
Reload the coach's groups.
 */
internal class LoadGroupsAction(private val viewModel: CoachViewModel) : () -> Unit {
    /**
     * Wraps the reload as a plain no-argument callback.
     */
    override fun invoke() {
        viewModel.loadGroups()
    }
}

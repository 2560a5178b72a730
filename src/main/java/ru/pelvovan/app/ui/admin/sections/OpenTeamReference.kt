/*
 * A no-argument callback that calls openTeam on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

private class OpenTeamReference(private val viewModel: ChatsViewModel) : () -> Unit {
    override fun invoke() = viewModel.openTeam()
}

/*
 * Close callback that calls AdminViewModel.closeNewGroup on each invocation.
 */
package ru.pelvovan.app.ui.admin

internal class NewGroupCloseAction(private val viewModel: AdminViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeNewGroup()
    }
}

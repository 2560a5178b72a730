/*
 * Save callback that calls AdminViewModel.saveNewGroup on each invocation.
 */
package ru.pelvovan.app.ui.admin

internal class NewGroupSaveAction(private val viewModel: AdminViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveNewGroup()
    }
}

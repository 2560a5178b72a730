/*
 * Wraps closing a group in a no-argument callback for the view model.
 */
package ru.pelvovan.app.ui.admin

private class CloseGroupAction(
    private val viewModel: AdminViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeGroup()
    }
}

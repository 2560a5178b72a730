/*
 * Wraps reopening a group in a no-argument callback for the view model.
 */
package ru.pelvovan.app.ui.admin

private class ReopenGroupAction(
    private val viewModel: AdminViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.reopenGroup()
    }
}

/*
 * Exposes the view model's load call as a reusable no-argument function object.
 */
package ru.pelvovan.app.ui.admin.sections

private class SickRestorationsLoadAction(
    private val viewModel: SickRestorationsViewModel
) : () -> Unit {
    override fun invoke() = viewModel.load()
}

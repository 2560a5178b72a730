/*
 * Holds a view model reference and calls dismissSavedReport on it each time it is invoked.
 */
package ru.pelvovan.app.ui.client

private class DismissSavedReportAction(
    private val viewModel: ClientViewModel
) : () -> Unit {
    override fun invoke() = viewModel.dismissSavedReport()
}

/*
 * Two-argument click handler that passes a file id and title straight to the view model's
 * openFile.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowOpenFileAction(
    private val viewModel: ClientViewModel,
) : (String, String) -> Unit {
    override fun invoke(id: String, title: String) {
        val viewModel = viewModel
        viewModel.openFile(id, title)
    }
}

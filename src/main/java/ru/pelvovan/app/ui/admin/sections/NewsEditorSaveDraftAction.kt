/*
 * Callback that forwards each invocation to viewModel.saveAsDraft() with no arguments.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorSaveDraftAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAsDraft()
}

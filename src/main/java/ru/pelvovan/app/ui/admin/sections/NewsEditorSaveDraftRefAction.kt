/*
 * Callback that likewise forwards each invocation to viewModel.saveAsDraft() unchanged.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorSaveDraftRefAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.saveAsDraft()
}

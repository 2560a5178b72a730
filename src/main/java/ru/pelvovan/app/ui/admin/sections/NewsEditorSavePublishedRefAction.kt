/*
 * Callback that likewise forwards each invocation to viewModel.savePublished() unchanged.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorSavePublishedRefAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.savePublished()
}

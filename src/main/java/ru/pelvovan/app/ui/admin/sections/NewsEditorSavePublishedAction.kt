/*
 * Callback that forwards each invocation to viewModel.savePublished() with no arguments.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorSavePublishedAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.savePublished()
}

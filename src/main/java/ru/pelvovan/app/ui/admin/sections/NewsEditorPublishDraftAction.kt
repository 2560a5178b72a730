/*
 * Callback that forwards each invocation to viewModel.publishDraft() with no arguments.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorPublishDraftAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.publishDraft()
}

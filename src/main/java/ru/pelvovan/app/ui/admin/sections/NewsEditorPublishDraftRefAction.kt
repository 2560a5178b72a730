/*
 * Callback that likewise forwards each invocation to viewModel.publishDraft() unchanged.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorPublishDraftRefAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.publishDraft()
}

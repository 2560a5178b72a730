/*
 * Callback that forwards each invocation to viewModel.startNew() and does nothing else.
 */
package ru.pelvovan.app.ui.admin.sections

internal class BlogNewsStartNewAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.startNew()
}

/*
 * Refresh callback that forwards each invocation to viewModel.refresh().
 */
package ru.pelvovan.app.ui.admin.sections

internal class BlogNewsRefreshAction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}

/*
 * Edit callback bound to one news item; each invocation calls viewModel.startEdit with that item.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.NewsItem

internal class BlogNewsEditAction(
    private val viewModel: NewsViewModel,
    private val item: NewsItem,
) : () -> Unit {
    override fun invoke() {
        viewModel.startEdit(item)
    }
}

/*
 * Title callback that hands each new string to viewModel.setTitle without changing it.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorSetTitleAction(private val viewModel: NewsViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setTitle(value)
}

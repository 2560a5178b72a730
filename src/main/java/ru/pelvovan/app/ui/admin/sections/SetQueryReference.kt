/*
 * Passes each string it receives to setQuery on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

private class SetQueryReference(private val viewModel: ChatsViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.setQuery(value)
}

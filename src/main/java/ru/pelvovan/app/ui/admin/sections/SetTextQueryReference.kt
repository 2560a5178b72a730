/*
 * Passes each string it receives to setTextQuery on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

private class SetTextQueryReference(private val viewModel: ChatsViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) = viewModel.setTextQuery(value)
}

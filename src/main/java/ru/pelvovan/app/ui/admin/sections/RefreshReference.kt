/*
 * A no-argument callback that calls refresh on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

private class RefreshReference(private val viewModel: ChatsViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}

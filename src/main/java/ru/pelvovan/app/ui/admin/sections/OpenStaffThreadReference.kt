/*
 * Takes a ChatStaffThread and hands it to openStaffThread on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatStaffThread

private class OpenStaffThreadReference(private val viewModel: ChatsViewModel) :
    (ChatStaffThread) -> Unit {
    override fun invoke(thread: ChatStaffThread) = viewModel.openStaffThread(thread)
}

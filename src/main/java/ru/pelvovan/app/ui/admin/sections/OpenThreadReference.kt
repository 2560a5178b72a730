/*
 * Takes a ChatThread and hands it to openThread on the captured ChatsViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatThread

private class OpenThreadReference(private val viewModel: ChatsViewModel) :
    (ChatThread) -> Unit {
    override fun invoke(thread: ChatThread) = viewModel.openThread(thread)
}

/*
 * Forwards each id string it receives to open on the captured GroupChatViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.ui.common.GroupChatViewModel

private class OpenGroupChatReference(private val viewModel: GroupChatViewModel) : (String) -> Unit {
    override fun invoke(id: String) = viewModel.open(id)
}

/*
 * A no-argument callback that asks the captured GroupChatViewModel to load its groups.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.ui.common.GroupChatViewModel

private class LoadGroupsReference(private val viewModel: GroupChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadGroups()
}

package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

/**
Open a chat with the member: set which member is being chatted with, then open the chat
in the viewModel.
 */
internal class ChatWithMemberAction(
    private val group: Group,
    private val viewModel: CoachViewModel,
    private val chatWith: MutableState<Pair<Group, GroupMember>?>,
) : (GroupMember) -> Unit {
    override fun invoke(it: GroupMember) {
        // The pair is set first; then the chat opens with the member's id, names and the group
        // name.
        chatWith.value = group to it
        viewModel.openChatWith(it.id, it.fullName, group.name, it.contactName)
    }
}

package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

/**
Start moving a member to another group.
Sets `moving` to the current (group, member) pair.
 */
internal class MoveMemberAction(
    private val group: Group,
    private val moving: MutableState<Pair<Group, GroupMember>?>,
) : (GroupMember) -> Unit {
    override fun invoke(it: GroupMember) {
        // The group is fixed at construction; only the tapped member varies per call.
        moving.value = group to it
    }
}

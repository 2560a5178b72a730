/*
 * Callback holding one Group; given a member list, it passes remindAll and the pair of that group
 * and list to setRemindAll.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

private class SetRemindAllUnpaid(
    private val group: Group,
    private val remindAll: MutableState<Pair<Group, List<GroupMember>>?>
) : (List<GroupMember>) -> Unit {
    override fun invoke(unpaid: List<GroupMember>) = setRemindAll(remindAll, group to unpaid)
}

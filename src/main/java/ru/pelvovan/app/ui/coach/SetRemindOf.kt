/*
 * Member callback that passes remindOf and the received GroupMember to setRemindOf, with no other
 * step.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.GroupMember

private class SetRemindOf(
    private val remindOf: MutableState<GroupMember?>
) : (GroupMember) -> Unit {
    override fun invoke(m: GroupMember) = setRemindOf(remindOf, m)
}

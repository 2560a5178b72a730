/*
 * Member-click callback that stores the chosen member in caller-owned MutableState, so composables
 * reading that state recompose.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.GroupMember

/**
Sets `absentOf` to the tapped member.
 */
internal class AbsentMemberAction(
    private val absentOf: MutableState<GroupMember?>,
) : (GroupMember) -> Unit {
    override fun invoke(it: GroupMember) { absentOf.value = it }
}

package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.GroupMember

/**
 * Only stores the member in shared state as the write target.
 */
internal class MemberWriteAction(
    private val member: GroupMember,
    private val writingTo: MutableState<GroupMember?>,
) : Function0<Unit> {
    override fun invoke() {
        writingTo.value = member
    }
}

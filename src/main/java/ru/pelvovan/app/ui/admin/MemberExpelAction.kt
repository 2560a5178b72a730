package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.GroupMember

/**
 * Only stores the member in shared state; nothing is expelled here.
 */
internal class MemberExpelAction(
    private val member: GroupMember,
    private val expelling: MutableState<GroupMember?>,
) : Function0<Unit> {
    override fun invoke() {
        expelling.value = member
    }
}

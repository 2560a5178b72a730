package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.GroupMember

/**
 * Starts payment for the member captured at construction.
 */
internal class MemberViewModelAction(
    private val viewModel: AdminViewModel,
    private val member: GroupMember,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.startPayment(member)
    }
}

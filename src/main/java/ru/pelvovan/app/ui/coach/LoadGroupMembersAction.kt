/*
 * Zero-argument callback that asks the view model to fetch one group's members again.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.Group

/**
Reload the group's members.
 */
internal class LoadGroupMembersAction(
    private val viewModel: CoachViewModel,
    private val group: Group,
) : () -> Unit {
    override fun invoke() {
        // Passes refresh = true, unlike the expand toggle, which calls loadMembers without it.
        viewModel.loadMembers(group.id, refresh = true)
    }
}

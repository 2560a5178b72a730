/*
 * Forwards each GuardianInvite to ClientViewModel.reinviteGuardian, and as a function object it
 * can be stored or passed in place of a lambda.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianInvite

private class ReinviteGuardianAction(
    private val viewModel: ClientViewModel
) : (GuardianInvite) -> Unit {
    override fun invoke(p1: GuardianInvite) = viewModel.reinviteGuardian(p1)
}

/*
 * Adapts ClientViewModel.approveGuardianRequest into a function object that takes a
 * GuardianAccessRequest and forwards each call with its argument unchanged.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAccessRequest

private class ApproveGuardianRequestAction(
    private val viewModel: ClientViewModel
) : (GuardianAccessRequest) -> Unit {
    override fun invoke(p1: GuardianAccessRequest) = viewModel.approveGuardianRequest(p1)
}

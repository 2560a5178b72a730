/*
 * Adapts declineGuardianRequest into a one-argument function object, and the GuardianAccessRequest
 * passed in reaches the view model unchanged.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAccessRequest

private class DeclineGuardianRequestAction(
    private val viewModel: ClientViewModel
) : (GuardianAccessRequest) -> Unit {
    override fun invoke(p1: GuardianAccessRequest) = viewModel.declineGuardianRequest(p1)
}

/*
 * Turns an approve-or-decline decision on a guardian request into the matching view model call:
 * true approves, false declines.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAccessRequest

internal class GuardianDecisionHandler(private val viewModel: ClientViewModel) : (GuardianAccessRequest, Boolean) -> Unit {
    override fun invoke(request: GuardianAccessRequest, approve: Boolean) {
        if (approve) viewModel.approveGuardianRequest(request) else viewModel.declineGuardianRequest(request)
    }
}

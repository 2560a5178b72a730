/*
 * Calls renewGuardianAsk on the held view model with whichever GuardianAsked it is invoked with.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAsked

private class RenewGuardianAskAction(
    private val viewModel: ClientViewModel
) : (GuardianAsked) -> Unit {
    override fun invoke(p1: GuardianAsked) = viewModel.renewGuardianAsk(p1)
}

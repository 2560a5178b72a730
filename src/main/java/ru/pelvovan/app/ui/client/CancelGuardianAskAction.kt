/*
 * Forwards each GuardianAsked it receives to the view model's cancelGuardianAsk, as a one-argument
 * function object.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAsked

private class CancelGuardianAskAction(
    private val viewModel: ClientViewModel
) : (GuardianAsked) -> Unit {
    override fun invoke(p1: GuardianAsked) = viewModel.cancelGuardianAsk(p1)
}

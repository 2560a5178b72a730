/*
 * Callable wrapper that passes a GuardianAsked straight to ClientViewModel.renewGuardianAsk.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAsked

internal class RenewGuardianAskAction(private val viewModel: ClientViewModel) {
  operator fun invoke(ask: GuardianAsked) = viewModel.renewGuardianAsk(ask)
}

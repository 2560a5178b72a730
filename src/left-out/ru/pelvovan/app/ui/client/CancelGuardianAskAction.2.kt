/*
 * Callable wrapper that passes a GuardianAsked straight to ClientViewModel.cancelGuardianAsk.
 */
package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.GuardianAsked

internal class CancelGuardianAskAction(private val viewModel: ClientViewModel) {
  operator fun invoke(ask: GuardianAsked) = viewModel.cancelGuardianAsk(ask)
}

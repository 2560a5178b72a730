/*
 * Callable wrapper that, like OpenSignupAction, simply calls ClientViewModel.openSignup.
 */
package ru.pelvovan.app.ui.client

internal class OpenSignupFallbackAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.openSignup()
}

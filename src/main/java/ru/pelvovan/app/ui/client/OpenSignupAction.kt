/*
 * Callable wrapper; invoking it runs ClientViewModel.openSignup and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class OpenSignupAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.openSignup()
}

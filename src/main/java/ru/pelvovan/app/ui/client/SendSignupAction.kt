/*
 * Callable wrapper; invoking it runs ClientViewModel.sendSignup and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class SendSignupAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.sendSignup()
}

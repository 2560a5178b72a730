/*
 * Callable wrapper; invoking it runs ClientViewModel.closeSignup and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class CloseSignupAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.closeSignup()
}

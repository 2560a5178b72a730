/*
 * Callable wrapper; invoking it runs ClientViewModel.retrySignupStart and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class RetrySignupStartAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.retrySignupStart()
}

/*
 * Callable wrapper; invoking it runs ClientViewModel.retryFixStart and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class RetryFixStartAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.retryFixStart()
}

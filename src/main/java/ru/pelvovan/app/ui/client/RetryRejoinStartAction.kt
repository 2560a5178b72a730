/*
 * Callable wrapper; invoking it runs ClientViewModel.retryRejoinStart and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class RetryRejoinStartAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.retryRejoinStart()
}

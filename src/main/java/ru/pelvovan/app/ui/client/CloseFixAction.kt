/*
 * Callable wrapper; invoking it runs ClientViewModel.closeFix and returns its result.
 */
package ru.pelvovan.app.ui.client

internal class CloseFixAction(private val viewModel: ClientViewModel) {
  operator fun invoke() = viewModel.closeFix()
}

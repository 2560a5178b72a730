/*
 * Callable wrapper forwarding the checked flag to ClientViewModel.checkRejoinAnketa unchanged.
 */
package ru.pelvovan.app.ui.client

internal class CheckRejoinAnketaAction(private val viewModel: ClientViewModel) {
  operator fun invoke(checked: Boolean) = viewModel.checkRejoinAnketa(checked)
}

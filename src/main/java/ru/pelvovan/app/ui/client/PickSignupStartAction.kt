/*
 * Callable wrapper forwarding the start string to ClientViewModel.pickSignupStart unchanged.
 */
package ru.pelvovan.app.ui.client

internal class PickSignupStartAction(private val viewModel: ClientViewModel) {
  operator fun invoke(start: String) = viewModel.pickSignupStart(start)
}

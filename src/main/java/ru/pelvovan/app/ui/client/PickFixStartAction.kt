/*
 * Callable wrapper forwarding the iso string to ClientViewModel.pickFixStart unchanged.
 */
package ru.pelvovan.app.ui.client

internal class PickFixStartAction(private val viewModel: ClientViewModel) {
  operator fun invoke(iso: String) = viewModel.pickFixStart(iso)
}

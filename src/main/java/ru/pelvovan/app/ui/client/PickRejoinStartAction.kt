/*
 * Callable wrapper forwarding the iso string to ClientViewModel.pickRejoinStart unchanged.
 */
package ru.pelvovan.app.ui.client

internal class PickRejoinStartAction(private val viewModel: ClientViewModel) {
  operator fun invoke(iso: String) = viewModel.pickRejoinStart(iso)
}

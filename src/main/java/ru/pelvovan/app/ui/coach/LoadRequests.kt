/*
 * Zero-argument callback; each invocation calls viewModel.load() on the held view model.
 */
package ru.pelvovan.app.ui.coach

internal class LoadRequests(
  private val viewModel: CoachRequestsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.load()
  }
}

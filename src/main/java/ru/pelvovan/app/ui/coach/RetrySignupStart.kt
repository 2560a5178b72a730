/*
 * Zero-argument callback; each invocation calls viewModel.retryStart() on the held view model.
 */
package ru.pelvovan.app.ui.coach

private class RetrySignupStart(
  private val viewModel: CoachRequestsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.retryStart()
  }
}

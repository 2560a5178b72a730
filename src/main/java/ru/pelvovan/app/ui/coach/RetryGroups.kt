/*
 * Zero-argument callback that forwards each invocation to viewModel.retryGroups() unchanged.
 */
package ru.pelvovan.app.ui.coach

private class RetryGroups(
  private val viewModel: CoachRequestsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.retryGroups()
  }
}

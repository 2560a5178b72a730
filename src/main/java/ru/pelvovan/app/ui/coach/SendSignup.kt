/*
 * Zero-argument callback that forwards each invocation to viewModel.send() directly.
 */
package ru.pelvovan.app.ui.coach

private class SendSignup(
  private val viewModel: CoachRequestsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.send()
  }
}

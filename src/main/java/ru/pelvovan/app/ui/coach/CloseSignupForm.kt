/*
 * Zero-argument callback that forwards each invocation to viewModel.closeForm() unchanged.
 */
package ru.pelvovan.app.ui.coach

private class CloseSignupForm(
  private val viewModel: CoachRequestsViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.closeForm()
  }
}

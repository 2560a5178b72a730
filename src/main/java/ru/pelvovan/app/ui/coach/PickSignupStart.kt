/*
 * String callback that passes the chosen start value to viewModel.pickStart.
 */
package ru.pelvovan.app.ui.coach

private class PickSignupStart(
  private val viewModel: CoachRequestsViewModel,
) : (String) -> Unit {
  override fun invoke(
    start: String,
  ) {
    viewModel.pickStart(start)
  }
}

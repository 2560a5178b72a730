package ru.pelvovan.app.ui.coach

/** Opens the staff chat ([CoachViewModel.openStaffChat]). */
private class OpenStaffChat(
  private val viewModel: CoachViewModel,
) : () -> Unit {
  /**
   * Each call forwards to openStaffChat; this class keeps no other state.
   */
  override fun invoke() {
    viewModel.openStaffChat()
  }
}

package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachRequestItem

/** Opens a request row for fixing ([CoachRequestsViewModel.openFix]). */
internal class OpenRequestFix(
  private val viewModel: CoachRequestsViewModel,
  private val row: CoachRequestItem,
) : () -> Unit {
  /**
   * The row is fixed at construction, so each request needs its own instance.
   */
  override fun invoke() {
    viewModel.openFix(row)
  }
}

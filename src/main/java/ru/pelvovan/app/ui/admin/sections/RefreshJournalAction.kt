/*
 * A callback that takes no arguments and forwards each call to refresh on the held
 * JournalViewModel.
 */
package ru.pelvovan.app.ui.admin.sections

internal class RefreshJournalAction(
  private val viewModel: JournalViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.refresh()
  }
}

package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.Group

// Applies the group selection to the signup form being edited.
internal class EditSignupGroup(
  private val viewModel: CoachRequestsViewModel,
  private val group: Group,
) : () -> Unit {
  /**
   * The group is fixed at construction, so each row needs its own instance.
   */
  override fun invoke() {
    viewModel.edit(SelectSignupGroup(group))
  }
}

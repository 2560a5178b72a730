package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.Group

// Form transform that selects [group] for the signup.
internal class SelectSignupGroup(
  private val group: Group,
) : (CoachSignupForm) -> CoachSignupForm {
  override fun invoke(
    form: CoachSignupForm,
  ): CoachSignupForm {
    // Only groupId changes; copy keeps every other field of the form.
    return form.copy(groupId =  group.id)
  }
}

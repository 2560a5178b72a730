package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.data.remote.Group

// Row content of the signup group list: a radio button selected when the form holds this group.
private class SignupGroupItemContent(
  private val items: List<Group>,
  private val form: CoachSignupForm,
  private val viewModel: CoachRequestsViewModel,
  private val year: Int?,
) {
  @Composable
  fun invoke(
    scope: LazyItemScope,
    i: Int,
  ) {
    val group: Group = items[i]
    // Selection compares ids, so an equal group object with the same id stays selected.
    val selected: Boolean = form.groupId == group.id
    // The callback is rebuilt only when viewModel or group changes.
    val onSelect: () -> Unit = remember(viewModel, group) { EditSignupGroup(viewModel, group) }
    PoolRadio(
      selected,
      onSelect,
      group.name,
      groupLine(
        group,
        year
      ),
    )
  }
}

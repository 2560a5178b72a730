package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Group

/**
Group header row: expand/collapse the group's members.
Toggles the opened [group] and loads its member list when it is expanded.
 */
internal class ToggleGroupOpenAction(
    private val group: Group,
    private val viewModel: CoachViewModel,
    private val opened: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one group is open at a time. Tapping the open group collapses it without loading.
        if (opened.value == group.id) {
            opened.value = null
        } else {
            opened.value = group.id
            // Expanding loads members without the refresh flag.
            viewModel.loadMembers(group.id)
        }
    }
}

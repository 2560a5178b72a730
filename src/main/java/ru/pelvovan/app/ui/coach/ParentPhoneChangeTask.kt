package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.userMessage

/**
Change the parent's contact phone (coach).
On success closes the phone dialog and reloads the members of the opened group.
 */
internal class ParentPhoneChangeTask(
    private val viewModel: CoachViewModel,
    private val user: String,
    private val phone: String,
    private val parentBusy: MutableState<Boolean>,
    private val parentError: MutableState<String?>,
    private val phoneOf: MutableState<GroupMember?>,
    private val opened: MutableState<String?>,
) {
    /**
     * Clears the old error first, so a retry never shows the previous failure while busy.
     */
    suspend fun run() {
        parentBusy.value = true
        parentError.value = null
        viewModel.changeParentPhone(user, phone)
            .onSuccess {
                phoneOf.value = null
                // Reloads with refresh only when a group is open; otherwise the dialog just
                // closes.
                opened.value?.let { viewModel.loadMembers(it, refresh = true) }
            }
            .onFailure { e -> parentError.value = e.userMessage() }
        // Reached after either outcome, so busy clears on success and failure alike.
        parentBusy.value = false
    }
}

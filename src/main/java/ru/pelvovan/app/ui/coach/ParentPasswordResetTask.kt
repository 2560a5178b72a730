package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.userMessage

/**
Reset a parent password (coach): on success shows the new temporary password together with
the parent's name (or [who] when the name is missing or blank).
 */
internal class ParentPasswordResetTask(
    private val viewModel: CoachViewModel,
    private val user: String,
    private val parentBusy: MutableState<Boolean>,
    private val parentError: MutableState<String?>,
    private val who: String,
    private val tempPass: MutableState<Pair<String, String>?>,
    private val resetOf: MutableState<GroupMember?>,
) {
    suspend fun run() {
        parentBusy.value = true
        // Clears the old error first, so a retry never shows the previous failure while busy.
        parentError.value = null
        viewModel.resetParentPassword(user)
            .onSuccess { r ->
                tempPass.value =
                    (r.user?.name?.takeIf { name -> name.isNotBlank() } ?: who) to r.password
                // Closes the reset dialog only on success; on failure it stays open with the
                // error.
                resetOf.value = null
            }
            .onFailure { e -> parentError.value = e.userMessage() }
        parentBusy.value = false
    }
}

/*
 * Fetches a group's member list and stores it, or a user-facing error, in state, always clearing
 * membersLoading unless membersRequest no longer matches req.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun AdminViewModel.openGroupMembers(req: Int, g: Group) {
    // Failures are captured rather than thrown, so the stale-request check still runs.
    val membersResult = runCatching { api.groupMembers(g.id) }
    if (req != membersRequest) return                       // гонка: открыли другую группу
    membersResult
        .onSuccess { members -> _state.update { it.copy(members = members.items, membersLoading = false) } }
        .onFailure { e -> _state.update { it.copy(error = e.userMessage(), membersLoading = false, membersFailed = true) } }
}

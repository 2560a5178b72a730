/*
 * Fetches the first page of groups and, unless a newer request has started, stores either the
 * groups or a failure flag with a user-facing message.
 */
package ru.pelvovan.app.ui.coach

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.userMessage

internal suspend fun CoachViewModel.loadGroups(request: Int) {
    // runCatching turns any exception from the call into a failed result, which reaches onFailure
    // instead of propagating.
    val result = runCatching { api.groups(1).items }
    // A newer request has started; drop this result.
    if (request != groupsRequest) return
    _state.update { current ->
        result.fold(
            onSuccess = { groups -> current.copy(groups = groups, groupsFailed = false) },
            onFailure = { error ->
                current.copy(groupsFailed = true, actionError = error.userMessage())
            },
        )
    }
    // This runs after either outcome, but a stale request returns early and leaves loadingGroups
    // untouched.
    _state.update { current -> current.copy(loadingGroups = false) }
}

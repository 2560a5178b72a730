package ru.pelvovan.app.ui.coach

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.myCoachCalendar
import ru.pelvovan.app.data.remote.myCoachProfile
import ru.pelvovan.app.data.remote.userMessage

/** Loads the coach profile + photo into state, preserving any in-progress text edits. */
internal suspend fun CoachProfileViewModel.loadProfile(request: Int) {
    // The result is captured rather than thrown, so the staleness check below applies to failures
    // as well as successes.
    val loaded = runCatching { api.myCoachProfile() }
    // Ignore a result from an out-of-date fetch that landed after a newer one —
    // it would overwrite fresher state with stale data.
    if (request != loadRequest) return
    // loading is cleared before the photo and calendar are fetched, so the form appears without
    // waiting for either. The calendar fetch runs only after a successful profile load.
    loaded.fold(
        onSuccess = { profile ->
            _state.update { cur ->
                cur.copy(
                    loading = false,
                    // Keep the user's in-progress text if they've edited it; else take the
                    // server's value.
                    form = if (cur.dirty) cur.form else profile.draft,
                    // Same guard for the personal link fields.
                    personalUrl = if (cur.personalUrlDirty) cur.personalUrl else profile.personal.url.orEmpty(),
                    maxUrl = if (cur.maxUrlDirty) cur.maxUrl else profile.personal.maxUrl.orEmpty(),
                    loaded = profile,
                )
            }
            loadPhoto()
            // The calendar overview is best-effort; a failure leaves the state as it is.
            runCatching { api.myCoachCalendar() }.onSuccess { cal ->
                _state.update { it.copy(calendar = cal) }
            }
        },
        onFailure = { e ->
            // Keep whatever is already shown; the failure is flagged only when nothing
            // has been loaded yet.
            _state.update { it.copy(loading = false, loadFailed = it.loaded == null, loadError = userMessage(e)) }
        },
    )
}

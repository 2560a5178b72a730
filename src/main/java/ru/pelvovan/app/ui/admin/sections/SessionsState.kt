package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails

/**
 * The sessions screen state for one date. It starts loading with loaded false, which separates a
 * first fetch from a day that has no sessions.
 */
data class SessionsState(
    val date: String = today(),
    /** True while a day is fetching. */
    val loading: Boolean = true,
    /** True once a board has arrived; kept apart from `loading`. */
    val loaded: Boolean = false,
    /** The day's sessions. */
    val sessions: List<Session> = emptyList(),
    /** The board's revision. */
    val revision: Int = 0,
    /** The opened card; null when the list shows. */
    val details: SessionDetails? = null,
    /** The opened session's details are loading. */
    val detailsLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)

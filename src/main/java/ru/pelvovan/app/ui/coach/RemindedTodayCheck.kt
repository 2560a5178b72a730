package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.State

/**
Expose [remindedToday] over the collected state ("already reminded today" hint).
Returns true if a reminder of [kind] was already sent today for [id].
 */
internal class RemindedTodayCheck(private val state: State<CoachState>) : (String, String) -> Boolean {
    /**
     * Reads the current state on every call, not a snapshot taken at construction.
     */
    override fun invoke(kind: String, id: String): Boolean =
        state.value.remindedToday(kind, id)
}

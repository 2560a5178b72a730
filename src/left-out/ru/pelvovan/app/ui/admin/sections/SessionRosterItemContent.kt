/*
 * Draws the roster row for one list index and hands its four actions to four shared MutableState
 * holders, one per action, so whatever reads a holder learns which entry was picked.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.RosterEntry

/**
 * Item content of the session roster list: one RosterRow per entry,
 * whose actions put the entry into the matching dialog state.
 */
private class SessionRosterItemContent(
    private val items: List<RosterEntry>,
    private val canceled: Boolean,
    private val viewModel: SessionsViewModel,
    private val commentFor: MutableState<RosterEntry?>,
    private val skillFor: MutableState<RosterEntry?>,
    private val unmarking: MutableState<RosterEntry?>,
    private val cameAnyway: MutableState<RosterEntry?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Throws if i is outside 0 until items.size, so the index must come from this same list.
        val item = items[i]
        // Each lambda captures this item, so the comment action at index 2 writes items[2] into
        // commentFor.
        RosterRow(
            entry = item,
            canceled = canceled,
            viewModel = viewModel,
            onComment = { commentFor.value = item },
            onSkill = { skillFor.value = item },
            onUnmarking = { unmarking.value = item },
            onCameAnyway = { cameAnyway.value = item },
        )
    }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.FoldKicker
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session

private fun firstEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun secondEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun firstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun secondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun thirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun thirdEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun fourthEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun guestsExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setGuestsExpanded(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun leftExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setLeftExpanded(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun openSession(model: SessionsViewModel, session: Session) {
    model.open(session.id)
}

/**
 * Builds the roster list in a fixed order: header, an empty note when there are no entries,
 * members, then the guests and left-group sections, and a footer last.
 */
private fun addRosterItems(
    scope: LazyListScope,
    allEntries: List<RosterEntry>,
    members: List<RosterEntry>,
    guests: List<RosterEntry>,
    leftGroup: List<RosterEntry>,
    firstCount: Int,
    secondCount: Int,
    session: Session,
    model: SessionsViewModel,
    editable: Boolean,
    headerFlag: Boolean,
    thirdCount: Int,
    fourthCount: Int,
    firstFlagState: MutableState<Boolean>,
    secondFlagState: MutableState<Boolean>,
    thirdFlagState: MutableState<Boolean>,
    firstEntryState: MutableState<RosterEntry?>,
    secondEntryState: MutableState<RosterEntry?>,
    thirdEntryState: MutableState<RosterEntry?>,
    fourthEntryState: MutableState<RosterEntry?>,
    guestsExpandedState: MutableState<Boolean>,
    leftExpandedState: MutableState<Boolean>,
) {
    scope.item {
        SessionRosterHeader(
            firstCount,
            secondCount,
            session,
            model,
            editable,
            headerFlag,
            thirdCount,
            fourthCount,
            firstFlagState,
            secondFlagState,
            thirdFlagState,
        )
    }
    // The header is still added above this note, and the footer below it, even when the roster is
    // empty.
    if (allEntries.isEmpty()) {
        scope.item { EmptyRosterNote() }
    }
    // Adds one row item per roster entry.
    val addRows: (List<RosterEntry>) -> Unit = { rows ->
        rosterRows(scope, editable, model, firstEntryState, secondEntryState, thirdEntryState, fourthEntryState, rows)
    }
    // Members are always listed and never fold; only guests and the left group can collapse.
    addRows(members)
    // Guests and members who left the group go into collapsible sections.
    if (guests.isNotEmpty()) {
        scope.item {
            val count = guests.size
            val expanded = guestsExpanded(guestsExpandedState)
            // The lambda is remembered without keys. It reads the state object each time it is
            // called, so every tap flips the current value rather than a captured one.
            val onToggle = remember {
                { setGuestsExpanded(guestsExpandedState, !guestsExpanded(guestsExpandedState)) }
            }
            FoldKicker("Гости", count, expanded, onToggle)
        }
        // Expansion is read while the list is being built, so a collapsed section adds only its
        // fold header and none of its rows.
        if (guestsExpanded(guestsExpandedState)) {
            addRows(guests)
        }
    }
    // A section with no entries gets no fold header at all.
    if (leftGroup.isNotEmpty()) {
        scope.item {
            val count = leftGroup.size
            val expanded = leftExpanded(leftExpandedState)
            val onToggle = remember {
                { setLeftExpanded(leftExpandedState, !leftExpanded(leftExpandedState)) }
            }
            FoldKicker("Ушли из группы", count, expanded, onToggle)
        }
        if (leftExpanded(leftExpandedState)) {
            addRows(leftGroup)
        }
    }
    scope.item { RosterFooter() }
}

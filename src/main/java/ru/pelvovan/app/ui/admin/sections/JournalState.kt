/*
 * Immutable state for the audit journal screen: the chosen half, the undoable-only filter, the
 * search query, loaded entries and status texts.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.AuditEntry

data class JournalState(
    val loading: Boolean = true,
    val half: JournalHalf = JournalHalf.Staff,
    val onlyUndoable: Boolean = true,
    val query: String = "",
    val items: List<AuditEntry> = emptyList(),
    val undoing: String? = null,
    val message: String? = null,
    val error: String? = null,
)

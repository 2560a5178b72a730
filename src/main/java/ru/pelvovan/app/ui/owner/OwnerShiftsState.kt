/*
 * Immutable state for the owner's shifts screen, which starts as loading with an empty list.
 */
package ru.pelvovan.app.ui.owner

import ru.pelvovan.app.data.remote.StaffBoardMember

data class OwnerShiftsState(
    val loading: Boolean = true,
    val items: List<StaffBoardMember> = emptyList(),
    val message: String? = null,
    val error: String? = null,
)

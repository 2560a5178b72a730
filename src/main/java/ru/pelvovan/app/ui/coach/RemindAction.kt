/*
 * Zero-argument click handler that hands its fixed roster entry and the remindOf state to
 * setRemindOf.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class RemindAction(private val entry: RosterEntry, private val remindOf: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() { setRemindOf( remindOf, entry ) }
}

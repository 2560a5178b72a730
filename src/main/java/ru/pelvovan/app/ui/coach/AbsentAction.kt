/*
 * Zero-argument click handler that hands its one roster entry and the absentOf state to
 * setAbsentOf.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class AbsentAction(private val entry: RosterEntry, private val absentOf: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() { setAbsentOf( absentOf, entry ) }
}

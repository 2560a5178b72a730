/*
 * Zero-argument click handler that hands its fixed roster entry and the cameAnyway state to
 * setCameAnyway on each call.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class CameAnywayAction(private val entry: RosterEntry, private val cameAnyway: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() { setCameAnyway( cameAnyway, entry ) }
}

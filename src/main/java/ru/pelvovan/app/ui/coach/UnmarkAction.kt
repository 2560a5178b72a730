/*
 * Zero-argument click handler that hands its fixed roster entry and the unmarking state to
 * setUnmarking.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class UnmarkAction(private val entry: RosterEntry, private val unmarking: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() { setUnmarking( unmarking, entry ) }
}

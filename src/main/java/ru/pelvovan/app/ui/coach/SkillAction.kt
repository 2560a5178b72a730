/*
 * Zero-argument click handler that hands its fixed roster entry and the skillFor state to
 * setSkillFor.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class SkillAction(private val entry: RosterEntry, private val skillFor: MutableState<RosterEntry?>) : () -> Unit {
    override fun invoke() { setSkillFor( skillFor, entry ) }
}

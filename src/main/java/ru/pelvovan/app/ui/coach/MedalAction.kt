/*
 * Click handler that passes only the entry's athleteId, not the whole entry, to setMedalFor with
 * medalFor.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.RosterEntry

internal class MedalAction(private val entry: RosterEntry, private val medalFor: MutableState<String?>) : () -> Unit {
    override fun invoke() { setMedalFor( medalFor, entry.athleteId ) }
}

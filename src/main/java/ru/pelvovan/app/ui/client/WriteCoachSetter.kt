/*
 * Writes the chosen CoachWrite into the shared state, so composables reading writeCoachState
 * recompose with it.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState

internal class WriteCoachSetter(private val writeCoachState: MutableState<CoachWrite?>) : (CoachWrite) -> Unit {
    override fun invoke(target: CoachWrite) {
        writeCoachState.value = target
    }
}

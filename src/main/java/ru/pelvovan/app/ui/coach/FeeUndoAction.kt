/*
 * Click handler that, when clicked, reads the current fee state through feeOf, takes the kids
 * value keyed by this athleteId and hands it to setFeeUndo.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.pelvovan.app.data.remote.CoachEventChild
import ru.pelvovan.app.data.remote.RosterEntry

internal class FeeUndoAction(private val entry: RosterEntry, private val fee: State<CoachSheetFeeUi>, private val feeUndo: MutableState<CoachEventChild?>) : () -> Unit {
    /**
     * Looking up at click time rather than at construction picks up the latest fee state.
     */
    override fun invoke() { setFeeUndo( feeUndo, feeOf( fee ).kids[ entry.athleteId ] ) }
}

/*
 * Click handler that, when clicked, reads the current fee state through feeOf, takes the kids
 * value for this athleteId and hands it to setFeeAsk.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.pelvovan.app.data.remote.CoachEventChild
import ru.pelvovan.app.data.remote.RosterEntry

internal class FeeAskAction(private val entry: RosterEntry, private val fee: State<CoachSheetFeeUi>, private val feeAsk: MutableState<CoachEventChild?>) : () -> Unit {
    /**
     * The lookup runs inside invoke, so a fee change after construction is still seen.
     */
    override fun invoke() { setFeeAsk( feeAsk, feeOf( fee ).kids[ entry.athleteId ] ) }
}

/*
 * Sets the shared paidWait flag to true on each call; nothing here clears it again.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState

// Shows the "payment pending" notice.
internal class PaidWaitAction(
    private val paidWait: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        paidWait.value = true
    }
}

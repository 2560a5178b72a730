/*
 * A no-argument callback that passes its captured request and nullable request state to
 * setApprovingCoach.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class ApproveCoachAction(private val request: PoolRequest, private val state: MutableState<PoolRequest?>) : Function0<Unit> {
    override fun invoke() {
        setApprovingCoach(state, request)
    }
}

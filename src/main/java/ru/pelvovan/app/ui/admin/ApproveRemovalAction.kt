/*
 * A no-argument callback that, when invoked, passes its captured request and nullable request
 * state to setApprovingRemoval.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class ApproveRemovalAction(private val request: PoolRequest, private val state: MutableState<PoolRequest?>) : Function0<Unit> {
    override fun invoke() {
        setApprovingRemoval(state, request)
    }
}

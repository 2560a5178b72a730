/*
 * A no-argument callback that, when invoked, passes its captured request and nullable request
 * state to setReturning.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class ReturningAction(private val request: PoolRequest, private val state: MutableState<PoolRequest?>) : Function0<Unit> {
    override fun invoke() {
        setReturning(state, request)
    }
}

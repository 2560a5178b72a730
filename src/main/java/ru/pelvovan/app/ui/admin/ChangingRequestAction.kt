/*
 * A no-argument callback that wraps its request in Decided.Request and hands it with the Decided
 * state to setChanging.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolRequest

internal class ChangingRequestAction(private val request: PoolRequest, private val state: MutableState<Decided?>) : Function0<Unit> {
    override fun invoke() {
        setChanging(state, Decided.Request(request))
    }
}

/*
 * Binds one request at construction, so the no-argument invoke can pass it with returningState to
 * setReturning as a ready-made click handler.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.PoolRequest

/** Sets the request being returned in state. */
private class AdminCertificatesSetReturning(
    private val request: PoolRequest,
    private val returningState: MutableState<PoolRequest?>,
) : () -> Unit {
    override fun invoke() {
        setReturning(returningState, request)
    }
}

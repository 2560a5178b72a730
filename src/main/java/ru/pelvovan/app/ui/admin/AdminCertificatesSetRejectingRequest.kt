/*
 * Zero-argument callback bound to one request. When invoked, it stores that request in
 * rejectingState through setRejectingRequest.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.PoolRequest

private class AdminCertificatesSetRejectingRequest(
    private val request: PoolRequest,
    private val rejectingState: MutableState<PoolRequest?>,
) : () -> Unit {
    override fun invoke() {
        setRejectingRequest(rejectingState, request)
    }
}

package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.PoolRequest

/** Sets the request whose dispute is being closed in state. */
private class AdminCertificatesSetClosingDispute(
    private val request: PoolRequest,
    private val closingDisputeState: MutableState<PoolRequest?>,
) : () -> Unit {
    /**
     * Stores the request fixed at construction and overwrites whatever closingDisputeState held
     * before.
     */
    override fun invoke() {
        setClosingDispute(closingDisputeState, request)
    }
}

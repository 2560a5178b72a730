/*
 * Marks a certificate as being approved and sets its pick to the fixed value "recalc", whatever
 * pick would be suggested for it.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * Starts approving the certificate with the "recalc" pick.
 */
private class ApproveRecalcAction(
    private val cert: ru.pelvovan.app.data.remote.Certificate,
    private val approving: MutableState<ru.pelvovan.app.data.remote.Certificate?>,
    private val approvingPick: MutableState<String?>,
) : () -> Unit {
    /**
     * Both states are set in one call, so the pick matches the certificate just chosen.
     */
    override fun invoke() {
        approving.value = cert
        approvingPick.value = "recalc"
    }
}

package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

/**
 * Starts approving the certificate with the pick suggested for it.
 */
private class ApprovePickAction(
    private val cert: ru.pelvovan.app.data.remote.Certificate,
    private val approving: MutableState<ru.pelvovan.app.data.remote.Certificate?>,
    private val approvingPick: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        approving.value = cert
        // Unlike ApproveRecalcAction, the pick comes from certApprovePick, so it can differ per
        // certificate.
        approvingPick.value = certApprovePick(cert)
    }
}

/*
 * Records which certificate is being rejected by storing it in rejecting.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

private class RejectCertificateAction(
    private val cert: ru.pelvovan.app.data.remote.Certificate,
    private val rejecting: MutableState<ru.pelvovan.app.data.remote.Certificate?>,
) : () -> Unit {
    override fun invoke() {
        // This only stores the certificate; no rejection is sent here.
        rejecting.value = cert
    }
}

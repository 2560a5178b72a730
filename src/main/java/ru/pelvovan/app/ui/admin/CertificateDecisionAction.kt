/*
 * Holds a certificate and a shared state; each call overwrites that state with the certificate, so
 * only the latest choice remains.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.StaffCertificate

/** Открывает смену решения по справке. */
internal class CertificateDecisionAction(
    private val cert: StaffCertificate,
    private val changing: MutableState<Decided?>,
) : () -> Unit {
    override fun invoke() {
        // Wrapping it in Decided.Cert lets the same state also carry other kinds of decision.
        changing.value = Decided.Cert(cert)
    }
}

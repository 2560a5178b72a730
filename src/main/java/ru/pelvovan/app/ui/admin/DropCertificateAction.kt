/*
 * Click handler that only writes the certificate into the shared dropping state; nothing is
 * deleted here.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.StaffCertificate

internal class DropCertificateAction(
    private val cert: StaffCertificate,
    private val dropping: MutableState<StaffCertificate?>,
) : () -> Unit {
    override fun invoke() {
        dropping.value = cert
    }
}

/*
 * Forwards the stored certificate to vm.askReopen unchecked; CertificateActions offers it only
 * when reopenable is true.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.StaffCertificate

/** Запрашивает возврат справки на проверку. */
internal class ReopenCertificateAction(
    private val vm: AdminViewModel,
    private val cert: StaffCertificate,
) : () -> Unit {
    override fun invoke() = vm.askReopen(cert)
}

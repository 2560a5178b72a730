/*
 * Forwards the stored certificate to the view model with no checks; CertificateActions offers it
 * only for approved sick leave.
 */
package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.StaffCertificate

/** Пересчитывает одобренную больничную справку. */
internal class RecountCertificateAction(
    private val vm: AdminViewModel,
    private val cert: StaffCertificate,
) : () -> Unit {
    override fun invoke() = vm.recountCertificate(cert)
}

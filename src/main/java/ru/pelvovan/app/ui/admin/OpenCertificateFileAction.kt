/*
 * Click handler that first sets a shared hint text, then asks the view model to open the
 * attachment with a readable title.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.StaffCertificate

/** Открывает вложение по [id], заранее показав подсказку с порядком сверки. */
internal class OpenCertificateFileAction(
    private val vm: AdminViewModel,
    private val id: String,
    private val cert: StaffCertificate,
    private val fileHint: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        fileHint.value = "подпись врача · дата · фамилия — это и есть справка"
        // The title is the kind title, a dot and the athlete name; a null name leaves it ending in
        // "· ".
        vm.openFile(id, "${kindTitle(cert.kind)} · ${cert.athleteName ?: ""}")
    }
}

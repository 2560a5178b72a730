/*
 * Opens a certificate. An attachment goes to viewModel.openFile with a hint and a title. Otherwise
 * the link is marked seen and passed to openUrl.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.openUrl

/** Open the certificate. An attached file opens in the app; otherwise the link, if any, is opened. */
private class OpenCertificateAction(
    private val cert: ru.pelvovan.app.data.remote.Certificate,
    private val viewModel: AdminViewModel,
    private val link: String?,
    private val fileHint: MutableState<String?>,
    private val viewingCert: MutableState<ru.pelvovan.app.data.remote.Certificate?>,
) : () -> Unit {
    override fun invoke() {
        val id = cert.attachmentId
        // The attachment takes precedence over the link. With neither, the call does nothing.
        when {
            id != null -> {
                fileHint.value =
                    "подпись врача · дата · фамилия — это и есть справка"
                viewingCert.value = cert
                // The title is the kind title, " · ", then the athlete name, or nothing after the
                // separator when the name is null.
                viewModel.openFile(
                    id,
                    kindTitle(cert.kind) + " · " + (cert.athleteName ?: ""),
                )
            }
            link != null -> {
                viewModel.markSeen(cert.id)
                openUrl(link)
            }
        }
    }
}

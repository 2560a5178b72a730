/*
 * Callback that opens a request's attachment through the view model, after setting a viewer hint
 * and clearing viewingCertState.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.MutableState

import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.PoolRequest

private class AdminCertificatesOpenFile(
    private val request: PoolRequest,
    private val receipt: Boolean,
    private val viewModel: AdminViewModel,
    private val fileHintState: MutableState<String?>,
    private val viewingCertState: MutableState<Certificate?>,
) : () -> Unit {
    override fun invoke() {
        // If the request has no attachment id, nothing happens, and not even the hint is set.
        request.attachmentId?.let { id ->
            setFileHint(
                fileHintState,
                if (receipt) "сумма · дата · получатель — это и есть чек" else "снимок, который прислал клиент",
            )
            // The title is «Чек» for receipts; otherwise it is kindShort with its first letter
            // capitalised, and the viewer caption reads title · who.
            val title = if (receipt) "Чек" else kindShort(request.kind).replaceFirstChar { it.uppercase() }
            setViewingCert(viewingCertState, null)
            viewModel.openFile(id, "$title · ${request.who}")
        }
    }
}

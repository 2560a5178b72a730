/*
 * Pairs the item's athlete and receipt in the QR state, then opens the receipt's attached QR file
 * through the view model if one exists.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

private class QrShowAction(
    private val item: InboxItem,
    private val qrForState: MutableState<Pair<Athlete, ReceiptItem>?>,
    private val viewModel: ClientViewModel,
) : () -> Unit {
    override fun invoke() {
        val a = item.athlete
        val rc = item.receipt
        // With either athlete or receipt null, neither the state nor the file is touched.
        if (a != null && rc != null) {
            qrForState.value = a to rc
            // Если прикреплённый QR есть — открываем его сразу.
            rc.qrAttachmentId?.let { id ->
                viewModel.openFile(id, "QR для оплаты")
            }
        }
    }
}

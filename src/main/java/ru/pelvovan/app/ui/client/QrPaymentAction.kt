package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.ReceiptItem

// Marks the receipt as the one whose payment QR is shown, then opens the QR attachment if it has one.
internal class QrPaymentAction(
    private val receipt: ReceiptItem,
    private val qrFor: MutableState<ReceiptItem?>,
    private val viewModel: ClientViewModel
) : Function0<Unit> {

    override fun invoke() {
        // The receipt is marked before the null check, so it stays selected even when it has no QR
        // attachment to open.
        qrFor.value = receipt
        val qrAttachmentId = receipt.qrAttachmentId
        if (qrAttachmentId != null) {
            viewModel.openFile(qrAttachmentId, "QR для оплаты")
        }
    }
}

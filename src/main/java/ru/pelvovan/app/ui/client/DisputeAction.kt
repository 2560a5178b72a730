package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.ReceiptItem

// Sets the receipt whose dispute dialog is shown.
internal class DisputeAction(
    private val receipt: ReceiptItem,
    private val disputeFor: MutableState<ReceiptItem?>
) : Function0<Unit> {

    override fun invoke() {
        // Only writes disputeFor and does nothing else; any dialog depends on that state.
        disputeFor.value = receipt
    }
}

package ru.pelvovan.app.ui.client

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

private class InboxDisputeAction(
    private val item: InboxItem,
    private val disputeForState: MutableState<Pair<Athlete, ReceiptItem>?>,
) : () -> Unit {
    override fun invoke() {
        // The dispute dialog needs both athlete and receipt; if either is missing, the state stays
        // unchanged.
        val a = item.athlete ?: return
        val rc = item.receipt ?: return
        disputeForState.value = a to rc
    }
}

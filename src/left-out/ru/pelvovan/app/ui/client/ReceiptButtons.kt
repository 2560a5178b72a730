package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem

private class ReceiptButtons(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val first: PoolButtonVariant,
    private val qrForState: MutableState<Pair<Athlete, ReceiptItem>?>,
    private val paidWaitState: MutableState<Boolean>,
    private val disputeForState: MutableState<Pair<Athlete, ReceiptItem>?>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        PoolButton(
            "Показать QR",
            remember(item, viewModel) { QrShowAction(item, qrForState, viewModel) },
            first,
            compact = true,
        )
        // Unkeyed remember keeps the first PaidAction across recompositions, and it only holds
        // paidWaitState.
        PoolButton(
            "Я оплатил",
            remember { PaidAction(paidWaitState) },
            PoolButtonVariant.Secondary,
            compact = true,
        )
        // Once the item is marked disputed, the dispute button is left out of the row.
        if (!item.disputed) {
            PoolButton(
                "Оспорить",
                remember(item) { InboxDisputeAction(item, disputeForState) },
                PoolButtonVariant.Ghost,
                compact = true,
            )
        }
    }
}

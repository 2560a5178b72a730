/*
 * Builds one roster row: the item at the index is cast to EventMember and given MemberRow actions
 * that write to the unpaying and dropping states held by the caller.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent

/**
 * Member row. The receipts action is only offered when the event
 * accepts the "online" pay mode.
 */
internal class EventRosterItemContent(
    private val items: List<Any>,
    private val event: StaffEvent,
    private val model: EventsViewModel,
    private val unpaying: MutableState<EventMember?>,
    private val dropping: MutableState<EventMember?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val m = items[idx] as EventMember
        val price = event.price
        // Remember keys include the member, so each row keeps its own toggle; unticking writes to
        // unpaying instead of calling the model.
        val onToggle = remember(model, event, m) { PaidToggleAction(model, event, m, unpaying) }
        // A null handler is passed when payModes lacks "online".
        val onReceipts: (() -> Unit)? =
            if (event.payModes.contains("online")) remember(model, event, m) { ReceiptsAction(model, event, m) } else null
        MemberRow(
            member = m,
            priceKzt = price,
            onTogglePaid = onToggle,
            onReceipts = onReceipts,
            onDrop = remember(m) { DropMemberAction(m, dropping) },
        )
    }
}

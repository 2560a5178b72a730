package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent

/** Requests the receipts of a member for the event. */
internal class ReceiptsAction(private val model: EventsViewModel, private val event: StaffEvent, private val member: EventMember) : () -> Unit {
    /**
     * Passes the whole event and member, not just their ids.
     */
    override fun invoke() = model.receipts(event, member)
}

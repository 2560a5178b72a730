package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.EventMember
import ru.pelvovan.app.data.remote.StaffEvent

/** Marking paid applies at once; unticking stores the member as the one being unpaid. */
internal class PaidToggleAction(
    private val model: EventsViewModel,
    private val event: StaffEvent,
    private val member: EventMember,
    private val unpaying: MutableState<EventMember?>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // Unticking makes no model call; it only records the member in unpaying.
        if (v) model.setPaid(event.id, member, true) else unpaying.value = member
    }
}

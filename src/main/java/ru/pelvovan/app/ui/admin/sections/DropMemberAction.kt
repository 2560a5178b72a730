package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.EventMember

/** Stores the member as the one pending removal. */
internal class DropMemberAction(private val member: EventMember, private val dropping: MutableState<EventMember?>) : () -> Unit {
    override fun invoke() {
        // Only records the member; no removal happens here.
        dropping.value = member
    }
}

package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.StaffEvent

/** Tapping a list row opens that event. */
internal class OpenEventAction(private val model: EventsViewModel, private val event: StaffEvent) : () -> Unit {
    /**
     * Bound to a single event, so each row needs its own instance.
     */
    override fun invoke() = model.openEvent(event)
}

package ru.pelvovan.app.ui.admin.sections

/** Refreshes the events list. */
internal class RefreshEventsAction(private val model: EventsViewModel) : () -> Unit {
    /**
     * Holds only the view model, so one instance can be reused.
     */
    override fun invoke() = model.refresh()
}

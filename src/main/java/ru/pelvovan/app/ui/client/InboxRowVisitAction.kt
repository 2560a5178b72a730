/*
 * Click handler that asks the view model to load slots for the row's athlete, then stores that
 * athlete in slotsFor.
 */
package ru.pelvovan.app.ui.client

internal class InboxRowVisitAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
    private val slotsFor: androidx.compose.runtime.MutableState<ru.pelvovan.app.data.remote.Athlete>,
) : () -> Unit {
    override fun invoke() {
        val item = item
        val viewModel = viewModel
        val slotsFor = slotsFor
        // Without an athlete, no slots load and slotsFor keeps its previous value.
        val athlete = item.athlete ?: return
        viewModel.loadSlots(athlete)
        slotsFor.value = athlete
    }
}

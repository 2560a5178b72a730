/*
 * Calls viewModel.openFix with the item's athlete id, doing nothing when there is no athlete.
 */
package ru.pelvovan.app.ui.client

private class FixAthleteAction(
    private val item: InboxItem,
    private val viewModel: ClientViewModel,
) : () -> Unit {
    override fun invoke() {
        val athlete = item.athlete ?: return
        viewModel.openFix(athlete.id)
    }
}

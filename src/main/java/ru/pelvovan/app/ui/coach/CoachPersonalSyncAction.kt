/*
 * Wraps the view model's sync call as a no-argument function that can be handed over as a
 * callback.
 */
package ru.pelvovan.app.ui.coach

internal class CoachPersonalSyncAction(
    private val viewModel: CoachPersonalViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sync()
    }
}

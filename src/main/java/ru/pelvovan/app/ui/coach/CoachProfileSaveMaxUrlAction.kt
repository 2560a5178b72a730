/*
 * Exposes the view model's saveMaxUrl as a no-argument function that can be passed as a callback.
 */
package ru.pelvovan.app.ui.coach

internal class CoachProfileSaveMaxUrlAction(
    private val viewModel: CoachProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveMaxUrl()
    }
}

/*
 * Exposes the view model's removePhoto as a no-argument function that can be handed to the UI.
 */
package ru.pelvovan.app.ui.coach

internal class CoachProfileRemovePhotoAction(
    private val viewModel: CoachProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.removePhoto()
    }
}

/*
 * Adapts the view model's addPhoto to a function type that takes a picked file, so it can be
 * passed as a callback.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.PickedFile

internal class CoachProfileAddPhotoAction(
    private val viewModel: CoachProfileViewModel,
) : (PickedFile) -> Unit {
    override fun invoke(file: PickedFile) {
        viewModel.addPhoto(file)
    }
}

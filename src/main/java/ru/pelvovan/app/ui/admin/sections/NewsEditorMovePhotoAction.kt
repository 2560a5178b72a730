/*
 * Move callback bound to one photo index; it passes that index and the given direction to
 * viewModel.movePhoto.
 */
package ru.pelvovan.app.ui.admin.sections

internal class NewsEditorMovePhotoAction(
    private val viewModel: NewsViewModel,
    private val index: Int,
) : (Int) -> Unit {
    override fun invoke(direction: Int) = viewModel.movePhoto(index, direction)
}

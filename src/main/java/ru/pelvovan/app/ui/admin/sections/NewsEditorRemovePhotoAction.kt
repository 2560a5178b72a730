/*
 * Remove callback for one draft image: it only stores image in removalTarget and removes nothing
 * itself.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState

internal class NewsEditorRemovePhotoAction(
    private val image: DraftImage,
    private val removalTarget: MutableState<DraftImage?>,
) : () -> Unit {
    override fun invoke() {
        removalTarget.value = image
    }
}

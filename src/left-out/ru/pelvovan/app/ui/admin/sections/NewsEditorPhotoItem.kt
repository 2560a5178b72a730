/*
 * Renders one row of a lazy photo list: it passes PhotoRow the draft image at the given index, its
 * thumbnail looked up by image id, and move and remove callbacks that are remembered for each row.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NewsEditorPhotoItem(
    private val items: List<DraftImage>,
    private val editor: NewsDraft,
    private val state: NewsState,
    private val busy: Boolean,
    private val model: NewsViewModel,
    private val removingPhoto: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val img = items[index]
        PhotoRow(
            index = index,
            total = editor.images.size,
            image = img,
            thumb = state.thumbs[img.id],
            enabled = !busy,
            onMove = remember(model, index) { PhotoIndexAction(model, index) },
            onRemove = remember(removingPhoto, img) { RemovePhotoAction(img, removingPhoto) },
        )
    }
}

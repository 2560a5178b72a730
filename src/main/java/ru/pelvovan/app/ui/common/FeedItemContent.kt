package ru.pelvovan.app.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.pelvovan.app.data.remote.NotificationItem

/**
 * Draws the row at one index, marked as new. All rows share one removal state, so the last row
 * removed wins.
 */
private class FeedItemContent(
    private val items: List<NotificationItem>,
    private val viewModel: NotificationsFeedViewModel,
    private val onOpenAthlete: (String) -> Unit,
    private val onOpenAbsence: () -> Unit,
    private val removing: MutableState<NotificationItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item too, so if another item moves to this index, the callback carries that
        // item's own title.
        val onOpenFile = remember(viewModel, item) { OpenItemFile(viewModel, item) }
        val onOpenReview = remember(viewModel) { OpenReview(viewModel) }
        // Rebuilt when the item changes, so removal always marks the item now shown at this index.
        val onRemove = remember(item) { RemoveItem(item, removing) }
        FeedRow(
            item = item,
            isNew = true,
            onOpenFile = onOpenFile,
            onOpenAthlete = onOpenAthlete,
            onOpenAbsence = onOpenAbsence,
            onOpenReview = onOpenReview,
            onRemove = onRemove,
        )
    }
}

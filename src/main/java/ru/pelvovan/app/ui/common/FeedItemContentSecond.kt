package ru.pelvovan.app.ui.common

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.pelvovan.app.data.remote.NotificationItem

/**
 * Same as FeedItemContent, except that rows here are drawn as not new.
 */
private class FeedItemContentSecond(
    private val items: List<NotificationItem>,
    private val viewModel: NotificationsFeedViewModel,
    private val onOpenAthlete: (String) -> Unit,
    private val onOpenAbsence: () -> Unit,
    private val removing: MutableState<NotificationItem?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item as well, so the file title follows whichever item now sits at this
        // index.
        val onOpenFile = remember(viewModel, item) { OpenItemFileSecond(viewModel, item) }
        val onOpenReview = remember(viewModel) { OpenReviewSecond(viewModel) }
        // A new item at this index gets a fresh callback, so a stale row is never the one marked
        // for removal.
        val onRemove = remember(item) { RemoveItemSecond(item, removing) }
        FeedRow(
            item = item,
            isNew = false,
            onOpenFile = onOpenFile,
            onOpenAthlete = onOpenAthlete,
            onOpenAbsence = onOpenAbsence,
            onOpenReview = onOpenReview,
            onRemove = onRemove,
        )
    }
}

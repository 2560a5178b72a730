/*
 * Renders one news row per list index as the item lambda of a lazy list. It takes data[index],
 * reads the busy flag from listState and passes both to NewsRow. The edit, publish and delete
 * callbacks are action objects built under remember, so recomposition reuses them until their keys
 * (the item and the view model) change.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.NewsItem

private class BlogNewsItemContent(
    private val data: List<NewsItem>,
    private val viewModel: NewsViewModel,
    private val listState: State<NewsListState>,
    private val unpublishTarget: MutableState<NewsItem?>,
    private val deleteTarget: MutableState<NewsItem?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(
            scope,
        ) {
            val item = data[index]
            // Reading listState.value during composition means a change in the busy flag
            // recomposes every visible row.
            val busy = listState.value.busy
            NewsRow(
                item = item,
                busy = busy,
                onEdit = remember(viewModel, item) { BlogNewsEditAction(viewModel, item) },
                onPublish = remember(item, viewModel) { BlogNewsPublishAction(item, viewModel, unpublishTarget) },
                onDelete = remember(item) { BlogNewsDeleteAction(item, deleteTarget) },
            )
        }
    }
}

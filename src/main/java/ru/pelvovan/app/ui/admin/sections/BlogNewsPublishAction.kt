/*
 * Publish toggle for one news row, bound to its item and the view model.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.NewsItem

internal class BlogNewsPublishAction(
    private val item: NewsItem,
    private val viewModel: NewsViewModel,
    private val unpublishTarget: MutableState<NewsItem?>,
) : () -> Unit {
    override fun invoke() {
        val published = item.published
        // A published item is only stored in unpublishTarget for that state's observer, while an
        // unpublished one is published at once by its id.
        if (published) {
            unpublishTarget.value = item
        } else {
            viewModel.publish(item.id)
        }
    }
}

/*
 * Delete callback for one news row: it deletes nothing itself, only storing item in deleteTarget
 * for whoever observes that state.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.NewsItem

internal class BlogNewsDeleteAction(
    private val item: NewsItem,
    private val deleteTarget: MutableState<NewsItem?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = item
    }
}

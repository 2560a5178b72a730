/*
 * Maps a list index to its content type by handing data[index] to contentTypeSelector; an
 * out-of-range index throws.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.NewsItem

private class BlogNewsContentTypeLookup(
    private val contentTypeSelector: (Any?) -> Any?,
    private val data: List<NewsItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeSelector(data[index])
}

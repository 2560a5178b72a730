/*
 * Maps a list index to its key by handing data[index] to keySelector; an out-of-range index
 * throws.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.NewsItem

private class BlogNewsKeyLookup(
    private val keySelector: (Any?) -> Any,
    private val data: List<NewsItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keySelector(data[index])
}

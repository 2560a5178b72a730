/*
 * Turns an item-based content-type getter into an index-based one over items.
 */
package ru.pelvovan.app.ui.coach

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

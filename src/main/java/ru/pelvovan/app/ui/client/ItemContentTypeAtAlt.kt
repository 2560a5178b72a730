/*
 * Gives the content type of the list item at an index by applying contentType to it.
 */
package ru.pelvovan.app.ui.client

internal class ItemContentTypeAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

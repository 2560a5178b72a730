/*
 * Turns an index into the content type computed for items[index].
 */
package ru.pelvovan.app.ui.admin

class ItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-item content type function into one keyed by list index, by looking up
 * items[index].
 */
package ru.pelvovan.app.ui.coach

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content-type function into a lookup by list index, which throws for an index
 * outside the list.
 */
package ru.pelvovan.app.ui.common

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

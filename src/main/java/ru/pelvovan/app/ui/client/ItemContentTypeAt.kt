/*
 * Turns a per-item content-type function into a lookup by index over this list.
 */
package ru.pelvovan.app.ui.client

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

/*
 * Maps an index to the content type that contentType gives items[index].
 */
package ru.pelvovan.app.ui.admin

class ItemContentTypeAt2(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

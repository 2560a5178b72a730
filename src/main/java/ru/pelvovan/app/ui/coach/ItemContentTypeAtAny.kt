package ru.pelvovan.app.ui.coach

/**
 * Maps a row index to the content type of that item.
 */
class ItemContentTypeAtAny(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

/*
 * Maps a list index to its item's content type using the supplied function.
 */
package ru.pelvovan.app.ui.support

class SupportInboxContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}

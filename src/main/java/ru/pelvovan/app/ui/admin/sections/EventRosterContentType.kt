/*
 * Maps a row index to the content type of items[idx].
 */
package ru.pelvovan.app.ui.admin.sections

internal class EventRosterContentType(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}

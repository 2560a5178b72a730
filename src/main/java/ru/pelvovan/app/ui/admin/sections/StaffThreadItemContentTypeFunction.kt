/*
 * Turns a list index into contentType(items[index]); an index outside items throws from the list
 * lookup.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatMessage

private class StaffThreadItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

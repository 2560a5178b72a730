/*
 * Turns an index into key(items[index]), so the key follows the message at that position.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.ChatMessage

private class StaffThreadItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<ChatMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

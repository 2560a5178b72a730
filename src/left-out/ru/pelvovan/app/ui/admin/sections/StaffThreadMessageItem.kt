/*
 * Renders the message at index as a StaffBubble labelled with row.title, flagged as the hit when
 * its id equals state.value.hitId; reading state during composition ties redraws to it.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatStaffThread

private class StaffThreadMessageItem(
    private val items: List<ChatMessage>,
    private val row: ChatStaffThread,
    private val state: State<StaffThread>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        StaffBubble(message, row.title, message.id == state.value.hitId)
    }
}

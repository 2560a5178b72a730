/*
 * Renders the message at index as a Bubble for thread, flagged as the hit when its id equals
 * state.value.hitId.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatThread

private class ThreadMessageItem(
    private val items: List<ChatMessage>,
    private val thread: ChatThread,
    private val model: ChatsViewModel,
    private val state: State<OpenThreadState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        Bubble(
            message,
            thread,
            message.id == state.value.hitId,
            remember(model) { OpenFileAction(model) },
        )
    }
}

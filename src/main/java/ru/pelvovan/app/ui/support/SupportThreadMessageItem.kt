/*
 * Renders one message in a support thread. The item is cast to ChatMessage and drawn by
 * SupportStaffBubble, which gets the name, the guest flag and a callback that opens attached
 * files.
 */
package ru.pelvovan.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.ChatMessage

class SupportThreadMessageItem(
    private val items: List<Any?>,
    private val name: String,
    private val guest: Boolean,
    private val model: SupportViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index] as ChatMessage
        // The file opener depends only on the model, so it is remembered per model rather than per
        // message.
        SupportStaffBubble(msg, name, guest, remember(model) { SupportFileOpener(model) })
    }
}

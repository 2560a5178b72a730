/*
 * Renders one entry of the branch message list. The item at the index is cast to ChatMessage and
 * shown by Bubble with row.parentName and three remembered handlers: one acknowledges the message
 * through the view model, and two put a HandoffAsk for admin or support into the shared forwarding
 * state.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.ChatCoachRow
import ru.pelvovan.app.data.remote.ChatMessage

/** items { ... } body of the branch message list. */
class CoachChatBranchItemContent(val items: List<Any?>, val row: ChatCoachRow, val viewModel: CoachViewModel, val forwarding: MutableState<HandoffAsk?>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val msg = items[index] as ChatMessage
        Bubble(
            msg,
            row.parentName,
            remember(viewModel, msg) {
                // Keyed on viewModel and msg, so the same handler instance survives recomposition
                // until either key changes.
                CoachChatBranchAckAction(viewModel, msg)
            },
            remember(forwarding, msg) {
                CoachChatBranchForwardAdminAction(msg, forwarding)
            },
            remember(forwarding, msg) {
                CoachChatBranchForwardSupportAction(msg, forwarding)
            },
        )
    }
}

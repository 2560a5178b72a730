/*
 * Renders one chat-queue entry: the item at the index is cast to ChatCoachRow and shown by
 * ChatQueueRow with a remembered handler that opens that chat through the view model.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.ChatCoachRow

/** items { ... } body of the chat queue list. */
class CoachChatHubItemContent(val items: List<Any?>, val viewModel: CoachViewModel) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index] as ChatCoachRow
        ChatQueueRow(
            row,
            remember(viewModel, row) {
                CoachChatHubOpenChatAction(viewModel, row)
            },
        )
    }
}

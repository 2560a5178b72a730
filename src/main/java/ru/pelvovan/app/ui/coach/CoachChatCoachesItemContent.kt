/*
 * Renders one peer-list entry: the item at the index is cast to ChatPeerRow and shown by
 * PeerQueueRow with a remembered handler that opens that peer through the view model.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.pelvovan.app.data.remote.ChatPeerRow

/** items { ... } body of the peer list. */
class CoachChatCoachesItemContent(val items: List<Any?>, val viewModel: CoachViewModel) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index] as ChatPeerRow
        PeerQueueRow(
            row,
            remember(viewModel, row) {
                CoachChatCoachesOpenPeerAction(viewModel, row)
            },
        )
    }
}

/*
 * Draws one chat queue row for each lazy list index, and clicking that row opens the same chat
 * through the view model.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable

private class CoachChatParentsItemsContentB(
    private val items: List<ru.pelvovan.app.data.remote.ChatCoachRow>,
    private val viewModel: CoachViewModel
) {
    @Composable
    operator fun invoke(
        interactor: androidx.compose.foundation.lazy.LazyItemScope,
        index: kotlin.Int
    ) {
        // A plain positional lookup, so the index must lie within items or this throws.
        val chat = items[index]
        ChatQueueRow(chat) { viewModel.openChat(chat) }
    }
}

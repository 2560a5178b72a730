/*
 * Draws one message bubble for each lazy list index, labelling every bubble with the same peer's
 * title.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable

private class CoachPeerBranchItemsContent(
    private val items: List<ru.pelvovan.app.data.remote.ChatPeerMessage>,
    private val peer: ru.pelvovan.app.data.remote.ChatPeerRow
) {
    @Composable
    operator fun invoke(
        interactor: androidx.compose.foundation.lazy.LazyItemScope,
        index: kotlin.Int
    ) {
        // A plain positional lookup, so the index must lie within items or this throws.
        val message = items[index]
        PeerBubble(message, peer.title)
    }
}

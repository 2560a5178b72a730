/*
 * Fetches chat peers and, unless a newer request has superseded this one, writes either the peer
 * list with its unread total or an error message into state. Both outcomes clear loadingPeers in
 * the same update.
 */
package ru.pelvovan.app.ui.coach

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.chatPeers

internal suspend fun CoachViewModel.loadPeers(request: Int) {
    val result = runCatching { api.chatPeers() }
    // A newer request has started; drop this result.
    if (request != peersRequest) return
    result.fold(
        onSuccess = { list ->
            _state.update { current ->
                current.copy(
                    loadingPeers = false,
                    peersFailed = false,
                    error = null,
                    peers = list.items,
                    chatUnreadTotal = list.unreadTotal,
                )
            }
        },
        onFailure = { error ->
            val message = peerChatError(error)
            _state.update { current ->
                current.copy(loadingPeers = false, peersFailed = true, error = message)
            }
        },
    )
}

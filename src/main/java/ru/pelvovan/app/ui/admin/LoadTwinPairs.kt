/*
 * Loads twin pairs and, only if the ticket is still current, shows those whose key is not in
 * markedDifferent; a failure clears just the loading flag and keeps the old list.
 */
package ru.pelvovan.app.ui.admin

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.data.remote.twinPairs

internal suspend fun AdminViewModel.loadTwinPairs(ticket: Int) {
    val result = runCatching { api.twinPairs() }
    if (ticket == twinPairsTicket) {
        result.onSuccess { pairs ->
            val shown = pairs.filterNot { it.key in markedDifferent }
            _state.update { it.copy(twinPairs = shown, twinPairsLoading = false) }
        }.onFailure { _state.update { it.copy(twinPairsLoading = false) } }
    }
}

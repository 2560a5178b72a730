package ru.pelvovan.app.ui.client

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Ids load one after another, and each result is published as soon as it is ready, so a failed id
 * still gets a null entry.
 */
internal suspend fun ClientViewModel.loadEventCovers(missing: List<String>) {
    missing.forEach { id ->
        // fetch and decode off the main thread; any failure other than cancellation records null for this id
        val bitmap = runCatching {
            val bytes = api.fileBytes(id).first
            withContext(Dispatchers.Default) { decodeEventCoverBitmap(bytes) }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        _state.update { it.copy(eventCovers = it.eventCovers + (id to bitmap)) }
    }
}

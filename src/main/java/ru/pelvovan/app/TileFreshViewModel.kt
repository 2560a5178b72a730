/*
 * Keeps per-tile "fresh" counts and deferred "waiting" counts from the server as read-only state
 * flows. load() replaces both maps together on success and leaves them as they were on failure.
 * seen() first clears the tile's mark locally, so the UI updates at once, and then reports the
 * view to the server.
 */
package ru.pelvovan.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.tileFresh
import ru.pelvovan.app.data.remote.tileSeen

/** «Свежо» на плитках: при просмотре плитки отметка исчезает. */
class TileFreshViewModel(private val api: ApiService) : ViewModel() {
    private val _fresh = MutableStateFlow<Map<String, Int>>(emptyMap())
    val fresh: StateFlow<Map<String, Int>> = _fresh.asStateFlow()
    /** Отложенное новое по плиткам. */
    private val _waiting = MutableStateFlow<Map<String, Int>>(emptyMap())
    val waiting: StateFlow<Map<String, Int>> = _waiting.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // Errors are swallowed, so a failed request keeps the previous maps.
            runCatching { api.tileFresh() }.onSuccess { res ->
                _fresh.value = res.items
                _waiting.value = res.waiting
            }
        }
    }

    fun seen(title: String) {
        // The local removal does not wait for tileSeen and is not undone if that call fails.
        if (title != FEED_TILE) _fresh.update { it - title } // уведомления не гасим
        viewModelScope.launch { runCatching { api.tileSeen(title) } }
    }

    private companion object {
        const val FEED_TILE = "Уведомления"
    }
}

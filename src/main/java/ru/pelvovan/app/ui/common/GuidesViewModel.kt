/*
 * Loads guides from the API into a GuidesState flow, starting in init, and handles expanding
 * guides and opening their videos. Every change goes through update on a copy of the current
 * state. play() fetches video bytes, passes them to openFile and reports problems through message,
 * which clearMessage() resets. videoFor holds the id of the guide being fetched and makes play()
 * return early while set.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Guide
import ru.pelvovan.app.data.remote.guides
import ru.pelvovan.app.data.remote.guideVideo
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.openFile

class GuidesViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(GuidesState())
    val state: StateFlow<GuidesState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The old error is cleared so a retry shows only the loading state.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.guides() }
                .onSuccess { d ->
                    _state.update {
                        // A guide already expanded stays open; otherwise a single-item list
                        // auto-expands its one guide, while zero or several items leave open null.
                        it.copy(loading = false, items = d.items, open = it.open ?: d.items.singleOrNull()?.id)
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /**
     * Choosing the open id collapses it and any other id replaces it, so at most one guide is
     * expanded.
     */
    fun toggle(id: String) = _state.update { it.copy(open = if (it.open == id) null else id) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    /** Открывает видео шага во внешнем плеере. */
    fun play(g: Guide) {
        if (_state.value.videoFor != null) return
        _state.update { it.copy(videoFor = g.id) }
        viewModelScope.launch {
            runCatching { api.guideVideo(g.id) }
                .onSuccess { (bytes, type) ->
                    val ext = if (type.contains("quicktime")) "mov" else "mp4"
                    val opened = openFile(bytes, "Инструкция.$ext", type)
                    // Если открыть нечем — сообщаем об этом.
                    _state.update {
                        it.copy(videoFor = null, message = if (opened) null else "На телефоне нет программы для видео")
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(videoFor = null, message = e.userMessage().ifBlank { "Видео не открылось" }) }
                }
        }
    }
}

/*
 * Keeps the admin attention screen's state in one StateFlow. Refresh loads the list from the API,
 * and handled and broadcast send actions, reporting the outcome as a message or error in that same
 * state. Marking items handled reloads the list; broadcasting does not.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.attention
import ru.pelvovan.app.data.remote.attentionHandled
import ru.pelvovan.app.data.remote.broadcast
import ru.pelvovan.app.data.remote.userMessage

class AttentionViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AttentionState())
    val state: StateFlow<AttentionState> = _state.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Clears any earlier error before the request, so an old error is not shown next to the
        // loading indicator.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.attention() }
                .onSuccess { r -> _state.update { it.copy(loading = false, data = r) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    fun handled(kind: String, ids: List<String>) {
        // An empty selection sends no request and leaves the state unchanged.
        if (ids.isEmpty()) return
        viewModelScope.launch {
            runCatching { api.attentionHandled(kind, ids) }
                .onSuccess {
                    _state.update { it.copy(message = "Убрали из списка") }
                    // Reloading makes the handled items drop out of the list. Refresh keeps the
                    // message and clears only the error.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun broadcast(ids: List<String>, text: String) {
        // Nothing is sent without recipients or with blank text.
        if (ids.isEmpty() || text.isBlank()) return
        viewModelScope.launch {
            runCatching { api.broadcast(ids, text.trim()) }
                .onSuccess { r ->
                    _state.update { it.copy(message = "Отправлено: ${plural(r.sent, "получателю","получателям","получателям")}") }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * A message stays in the state until this is called.
     */
    fun clearMessage() = _state.update { it.copy(message = null) }
}

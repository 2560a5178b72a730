/*
 * Holds the audit journal screen's state in one StateFlow and reloads the feed when the half, the
 * undoable-only filter or an explicit search changes. Every reload goes through load, which reads
 * the current filters, marks loading and fetches the feed in the view model's scope. A generation
 * counter lets only the newest request write its result, and a successful undo triggers a reload
 * that keeps the list on screen.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AuditEntry
import ru.pelvovan.app.data.remote.auditFeed
import ru.pelvovan.app.data.remote.undoAuditAction
import ru.pelvovan.app.data.remote.userMessage

class JournalViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(JournalState())
    val state: StateFlow<JournalState> = _state.asStateFlow()

    // Последняя загрузка побеждает: при нескольких параллельных запросах ответ
    // устаревшего поколения не записывается в состояние.
    private var generation = 0

    init {
        load()
    }

    fun refresh() {
        load(keepVisible = true)
    }

    /** Явный поиск: ввод запроса сам ленту не перечитывает. */
    fun search() {
        load()
    }

    fun setHalf(half: JournalHalf) {
        // Choosing the current value again makes no request; state is updated before load so its
        // snapshot holds the new half.
        if (_state.value.half == half) return
        _state.update { it.copy(half = half) }
        load()
    }

    fun setOnly(onlyUndoable: Boolean) {
        if (_state.value.onlyUndoable == onlyUndoable) return
        _state.update { it.copy(onlyUndoable = onlyUndoable) }
        load()
    }

    fun setQuery(text: String) = _state.update { it.copy(query = text) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    private fun load(keepVisible: Boolean = false) {
        // Example: loads 1 and 2 start, and load 1 answers last; it sees generation 2 and is
        // dropped.
        val gen = ++generation
        // Filters are read before the coroutine starts, so later query edits do not affect this
        // request.
        val snapshot = _state.value
        // Загрузку помечаем сразу (показать крутилку) и сбрасываем прежнюю ошибку.
        _state.update {
            it.copy(
                loading = true,
                // Только при обновлении показываем текущую ленту, а не пустой экран.
                items = if (keepVisible) it.items else emptyList(),
                error = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                api.auditFeed(
                    who = snapshot.half.key,
                    onlyUndoable = snapshot.onlyUndoable,
                    q = snapshot.query,
                ).items
            }.onSuccess { items ->
                if (gen != generation) return@onSuccess
                _state.update { it.copy(loading = false, items = items) }
            }.onFailure { ex ->
                if (gen != generation) return@onFailure
                val msg = ex.userMessage()
                _state.update {
                    // With nothing on screen a failure shows a full error; with items kept, as
                    // after a refresh, the list stays and a message is posted.
                    if (it.items.isEmpty()) it.copy(loading = false, error = msg)
                    else it.copy(loading = false, message = "Журнал не обновился: $msg")
                }
            }
        }
    }

    /** Откат записи по id. При успехе перечитывает ленту, ошибку показывает плашкой. */
    fun undo(entry: AuditEntry) {
        // Only one undo runs at a time; taps while undoing holds an id are ignored.
        if (_state.value.undoing != null) return
        _state.update { it.copy(undoing = entry.id) }
        viewModelScope.launch {
            runCatching { api.undoAuditAction(entry.id) }
                .onSuccess { result ->
                    _state.update {
                        it.copy(undoing = null, message = result.message.ifBlank { "Действие отменено" })
                    }
                    // The feed is reread while the current items stay visible.
                    load(keepVisible = true)
                }
                .onFailure { ex ->
                    _state.update { it.copy(undoing = null, message = ex.userMessage()) }
                }
        }
    }
}

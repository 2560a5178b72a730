package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.DocumentKind
import ru.pelvovan.app.data.remote.staffDocuments
import ru.pelvovan.app.data.remote.userMessage

/**
 * Логика листа «Документы пловца»: загрузка документов, правка ручных реквизитов
 * и открытие файлов. Ответы, пришедшие после смены или закрытия пловца,
 * отбрасываются сторожом id.
 */
class DocumentsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(DocumentsState())
    val state: StateFlow<DocumentsState> = _state.asStateFlow()

    private var athleteId: String? = null
    private var loadJob: Job? = null

    fun open(id: String) {
        // Reopening the same athlete keeps the current draft and skips a reload.
        if (id == athleteId) return
        athleteId = id
        loadJob?.cancel()
        // Starts from an empty state so the previous athlete's data is never shown under the new
        // id.
        _state.value = DocumentsState(athleteId = id)
        refresh()
    }

    /** Лист закрыт: сбрасываем привязку, чтобы отложенный ответ отвергся сторожом id. */
    fun close() {
        athleteId = null
        loadJob?.cancel()
        _state.value = DocumentsState()
    }

    fun refresh() {
        val id = athleteId ?: return
        _state.update { it.copy(loading = true, error = null) }
        // Only the newest load may write state, so an older request cannot overwrite a newer
        // result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runCatching { api.staffDocuments(id) }
                .onSuccess { d ->
                    if (id != athleteId) return@onSuccess
                    // Черновик сбрасывается: редактирование всегда от свежего с сервера.
                    _state.update { it.copy(loading = false, doc = d, values = d.data) }
                }
                .onFailure { e ->
                    if (id != athleteId) return@onFailure
                    _state.update { it.copy(loading = false, error = e.userMessage()) }
                }
        }
    }

    fun edit(key: String, value: String) {
        // Adding a pair for an existing key replaces its old value.
        _state.update { it.copy(values = it.values + (key to value)) }
    }

    /**
     * Сохранение только ручных реквизитов (ключи из [DOC_KEYS]). После успеха
     * перечитываем документы, чтобы вид отражал серверное состояние.
     */
    fun save() {
        val id = athleteId ?: return
        // Blocks a second save while one is in flight; the flag clears only on a response for the
        // same athlete.
        if (_state.value.saving) return
        // Values hold everything the server returned, so only the manual keys are sent back.
        val manual = _state.value.values.filterKeys { it in DOC_KEYS }
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { api.saveDocuments(id, manual) }
                .onSuccess {
                    if (id != athleteId) return@onSuccess
                    _state.update { it.copy(saving = false, message = "Данные сохранены") }
                    // The reload replaces the draft with server values, so unsaved edits made
                    // during the save are lost.
                    refresh()
                }
                .onFailure { e ->
                    if (id != athleteId) return@onFailure
                    _state.update { it.copy(saving = false, error = e.userMessage()) }
                }
        }
    }

    /**
     * Открытие файла документа по [DocumentKind.key]: сначала показывается
     * просмотр в состоянии загрузки, затем в него подставляются байты файла.
     */
    fun openDocument(kind: DocumentKind) {
        val id = athleteId ?: return
        val opened = ViewedFile("doc-${kind.key}", kind.title, loading = true)
        _state.update {
            it.copy(viewing = opened)
        }
        viewModelScope.launch {
            runCatching { api.documentBytes(id, kind.key) }
                .onSuccess { (bytes, contentType) ->
                    if (id != athleteId) return@onSuccess
                    // If the viewer was closed or replaced before the bytes arrived, it is left as
                    // is, so a late response does not reopen or fill it.
                    _state.update { s ->
                        if (s.viewing !== opened) s
                        else s.copy(viewing = opened.copy(loading = false, bytes = bytes, mime = contentType))
                    }
                }
                .onFailure { e ->
                    if (id != athleteId) return@onFailure
                    _state.update {
                        it.copy(viewing = if (it.viewing === opened) null else it.viewing, error = e.userMessage())
                    }
                }
        }
    }

    fun closeFile() {
        _state.update { it.copy(viewing = null) }
    }

    fun clearMessage() {
        _state.update { it.copy(message = null, error = null) }
    }
}

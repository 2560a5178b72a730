/*
 * Keeps the support chat screen in one StateFlow that every method changes through copy. open
 * loads the feed and the request status. ask shrinks each picked file off the main thread, uploads
 * it, then posts the trimmed text with the collected file ids and reloads through open. sent and
 * sendFailedWithFile are one-shot flags the screen clears with sentSeen and failureSeen. openFile
 * shows the viewer at once and fills in the bytes later.
 */
package ru.pelvovan.app.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.supportAsk
import ru.pelvovan.app.data.remote.supportChat
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.shrinkImage

/**
 * Собственный чат с техподдержкой: лента (`GET chat/support`) и вопрос с вложениями
 * (`POST files`, затем `POST chat/support`).
 */
class OwnSupportViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(OwnSupportState())
    val state: StateFlow<OwnSupportState> = _state.asStateFlow()

    /** Загрузить ленту и статус обращения. */
    fun open() {
        // Clearing error here hides an earlier failure while the new load runs.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.supportChat() }
                .onSuccess { page ->
                    _state.update {
                        it.copy(
                            loading = false,
                            feed = page.items,
                            unread = page.unread,
                            status = page.status,
                            statusWords = page.statusWords,
                            statusAt = page.statusAt,
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /** Отправить вопрос: файлы ужимаются и загружаются по одному, затем уходит сообщение. */
    fun ask(text: String, files: List<PickedFile>) {
        // A second tap while sending, or an empty message without files, sends nothing.
        if (_state.value.sending || (text.isBlank() && files.isEmpty())) return
        _state.update { it.copy(sending = true, message = null, sendFailedWithFile = false) }
        viewModelScope.launch {
            runCatching {
                // Files go up one at a time in list order, so the ids keep that order; if any
                // upload fails, supportAsk is never reached and the failure branch runs.
                val ids = files.map { f ->
                    val part = withContext(Dispatchers.Default) { shrinkImage(f) }
                    api.uploadFile(part, "other").id
                }
                api.supportAsk(text.trim(), ids)
            }
                .onSuccess {
                    _state.update { it.copy(sending = false, sent = true) }
                    // open sets loading again and replaces the feed and status with a fresh read.
                    open()
                }
                .onFailure { e ->
                    val reason = e.userMessage()
                    // sendFailedWithFile is raised only when files were attached; message carries
                    // the reason in both cases.
                    _state.update {
                        it.copy(
                            sending = false,
                            sendFailedWithFile = files.isNotEmpty(),
                            message = sendFailedWords(reason, files.isNotEmpty()),
                        )
                    }
                }
        }
    }

    /** Разовый флаг «отправлено» обработан. */
    fun sentSeen() = _state.update { it.copy(sent = false) }

    /** Разовый флаг «не ушло вместе с файлом» обработан. */
    fun failureSeen() = _state.update { it.copy(sendFailedWithFile = false) }

    fun openFile(id: String) {
        val requested = ViewedFile(id, "Вложение", true)
        _state.update { it.copy(viewing = requested) }
        viewModelScope.launch {
            // Results are applied only while viewing is still this same object (!==), so closing
            // the viewer or opening another file first makes a late answer or error be dropped.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing !== requested) it else it.copy(viewing = requested.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing !== requested) it else it.copy(viewing = null, message = e.userMessage()) } }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null) }

    /** Экран закрыт: при следующем открытии всё начинается заново. */
    fun resetForReopen() {
        // Replaces the whole state, so pending flags, errors and an open viewer are dropped too.
        _state.value = OwnSupportState()
    }
}

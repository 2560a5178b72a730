package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.data.remote.closePool
import ru.pelvovan.app.data.remote.previewPoolClosure
import ru.pelvovan.app.data.remote.reopenPool
import ru.pelvovan.app.data.remote.userMessage

class PoolSettingsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(PoolSettingsState())

    private var previewRequest = 0

    /** Предпросмотр закрытия; ответы на устаревшие запросы отбрасываются. */
    fun preview(request: PoolClosureRequest?) {
        // The counter advances even for a null request, so a response still in flight for an
        // earlier request fails the token check and is dropped.
        val token = ++previewRequest
        if (request == null) {
            _state.update {
                // Preview and the request it was computed for are cleared together, so
                // previewRequest never points at a stale preview.
                it.copy(preview = null, previewRequest = null, previewError = null, previewLoading = false)
            }
            return
        }
        _state.update { it.copy(previewError = null, previewLoading = true) }
        // The token is captured at launch. Only the response whose token still equals
        // previewRequest may write state, so the shown preview always belongs to the latest call.
        viewModelScope.launch {
            runCatching { api.previewPoolClosure(request) }
                .onSuccess { preview ->
                    if (token == previewRequest) {
                        _state.update {
                            it.copy(
                                preview = preview,
                                previewRequest = request,
                                previewError = null,
                                previewLoading = false,
                            )
                        }
                    }
                }
                .onFailure { throwable ->
                    if (token == previewRequest) {
                        val message = throwable.userMessage().ifBlank { "Не посчиталось — попробуйте ещё раз" }
                        _state.update {
                            it.copy(
                                preview = null,
                                previewRequest = null,
                                previewError = message,
                                previewLoading = false,
                            )
                        }
                    }
                }
        }
    }

    /** Закрыть бассейн: создаём закрытие и отменяем тренировки. */
    fun closePool(request: PoolClosureRequest, onDone: () -> Unit) {
        // The saving flag blocks a second close or reopen until this one finishes, preventing
        // duplicate submissions.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, formError = null, error = null) }
        viewModelScope.launch {
            runCatching { api.closePool(request) }
                .onSuccess { created ->
                    val notify = if (request.notify) ", сообщение ушло родителям: ${created.notified}" else ""
                    _state.update {
                        it.copy(
                            preview = null,
                            previewRequest = null,
                            saving = false,
                            message = "Бассейн закрыт: отменено тренировок — ${created.sessionsCanceled}$notify",
                        )
                    }
                    // onDone runs before loadClosures is started.
                    onDone()
                    loadClosures()
                }
                .onFailure { throwable ->
                    val message = throwable.userMessage().ifBlank { "Не закрылось — попробуйте ещё раз" }
                    _state.update { it.copy(saving = false, error = message) }
                }
        }
    }

    /** Снять закрытие бассейна. */
    fun reopenPool(closureId: String) {
        if (_state.value.saving) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            runCatching { api.reopenPool(closureId) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            saving = false,
                            message = "Закрытие снято. Отменённые тренировки возвращают по одной в «Тренировках»",
                        )
                    }
                    loadClosures()
                }
                .onFailure { throwable ->
                    val message = throwable.userMessage().ifBlank { "Не получилось — попробуйте ещё раз" }
                    _state.update { it.copy(saving = false, message = message) }
                }
        }
    }
}

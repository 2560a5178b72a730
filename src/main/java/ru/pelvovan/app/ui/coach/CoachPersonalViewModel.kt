/*
 * Holds CoachPersonalState in a MutableStateFlow and exposes it read-only to the screen. load
 * fetches the overview and reports errors differently depending on whether data is already shown.
 * Every other action goes through act, which runs one server call at a time. Each such call
 * returns a fresh PersonalOverview that replaces state.data, along with a success text for the
 * toast. Exceptions are turned into text with userMessage.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PersonalManualRequest
import ru.pelvovan.app.data.remote.PersonalOverview
import ru.pelvovan.app.data.remote.addPersonalManual
import ru.pelvovan.app.data.remote.confirmPersonal
import ru.pelvovan.app.data.remote.connectPartner
import ru.pelvovan.app.data.remote.disconnectPartner
import ru.pelvovan.app.data.remote.editPersonalManual
import ru.pelvovan.app.data.remote.personalOverview
import ru.pelvovan.app.data.remote.personalSync
import ru.pelvovan.app.data.remote.userMessage

/** Персональные тренировки тренера: подключение «Заботы» по ключу, синхронизация, подтверждение заявок и ручные записи. */
class CoachPersonalViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachPersonalState())
    val state: StateFlow<CoachPersonalState> = _state.asStateFlow()

    fun load() {
        // The flags are set before the coroutine starts, so the screen sees loading at once.
        // Unlike act, load is not blocked by busy.
        _state.update { it.copy(loading = true, failed = null) }
        viewModelScope.launch {
            runCatching { api.personalOverview() }
                .onSuccess { data -> _state.update { it.copy(loading = false, data = data) } }
                .onFailure { e ->
                    val m = e.userMessage()
                    // Показанное раньше остаётся на экране; ошибка — только если показать нечего.
                    _state.update { it.copy(loading = false, failed = if (it.data == null) m else null, message = if (it.data != null) m else it.message) }
                }
        }
    }

    /** Забрать записи из «Заботы» сейчас. */
    fun sync() = act("Записи из «Заботы» обновлены") { api.personalSync() }

    /** Подключить «Заботу» ключом из её кабинета. */
    fun connect(key: String) {
        // A blank key is ignored with no message; other keys are sent trimmed.
        if (key.isBlank()) return
        act("«Забота» подключена") { api.connectPartner(key.trim()) }
    }

    fun disconnect() = act("«Забота» отключена") { api.disconnectPartner() }

    /** Подтвердить заявку из «Заботы». */
    fun confirm(extId: String) = act("Запись подтверждена") { api.confirmPersonal(extId) }

    /** Сохранить ручную запись: новую или изменённую ([ManualForm.id]). */
    internal fun saveManual(form: ManualForm) {
        // The view model builds the request itself. A non-numeric head count becomes 1, a blank
        // phone becomes null, others go through phoneForServer, and a blank note becomes null.
        val body = PersonalManualRequest(
            form.date, form.start, form.end, form.name.trim(), form.people.toIntOrNull() ?: 1,
            form.phone.ifBlank { null }?.let(::phoneForServer), form.note.trim().ifBlank { null },
        )
        val id = form.id
        if (id == null) act("Запись добавлена") { api.addPersonalManual(body) }
        else act("Запись изменена") { api.editPersonalManual(id, body) }
    }

    /**
     * The busy check and set happen on the calling thread before launch, so a second call made
     * before the first finishes returns at once. On success, state.data and state.message are
     * replaced and state.failed is cleared. On failure, the data already shown stays and only the
     * toast text changes.
     */
    private fun act(done: String, call: suspend () -> PersonalOverview) {
        // Одно действие за раз: тап во время запроса не копится.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { data -> _state.update { it.copy(busy = false, data = data, failed = null, message = done) } }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(busy = false, message = m) } }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }
}

package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.PersonalOverview
import ru.pelvovan.app.data.remote.connectPartner
import ru.pelvovan.app.data.remote.disconnectPartner
import ru.pelvovan.app.data.remote.personalOverview
import ru.pelvovan.app.data.remote.personalSync
import ru.pelvovan.app.data.remote.userMessage

/** Персональные тренировки тренера: подключение «Заботы» по ключу и синхронизация записей. */
class CoachPersonalViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachPersonalState())
    val state: StateFlow<CoachPersonalState> = _state.asStateFlow()

    fun load() {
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
        if (key.isBlank()) return
        act("«Забота» подключена") { api.connectPartner(key.trim()) }
    }

    fun disconnect() = act("«Забота» отключена") { api.disconnectPartner() }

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

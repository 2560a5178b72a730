/*
 * Holds the state of the screen where a coach links external busy calendars, and the UI observes
 * it through one StateFlow. load fetches the calendar overview and, if it has no link yet, issues
 * one and reads the overview again. add, remove, sync, reissue and setOverBusy all go through act,
 * which ignores new actions while busy is set, runs the server call and then rereads the overview.
 * The call's own message, or the action's fixed message, stays in state until clearMessage or
 * another message replaces it.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachCalendarOverview
import ru.pelvovan.app.data.remote.addCoachBusyCalendar
import ru.pelvovan.app.data.remote.issueCoachCalendarLink
import ru.pelvovan.app.data.remote.myCoachCalendar
import ru.pelvovan.app.data.remote.removeCoachBusyCalendar
import ru.pelvovan.app.data.remote.setCoachOverBusy
import ru.pelvovan.app.data.remote.syncCoachBusyCalendar
import ru.pelvovan.app.data.remote.userMessage

/**
 * Состояние экрана, где тренер подключает свои внешние календари занятости.
 */
data class CoachCalendarState(
    val loading: Boolean = true,
    /** Загрузка не удалась, а показать ещё нечего. */
    val loadFailed: Boolean = false,
    val data: CoachCalendarOverview? = null,
    /** Поле ввода новой ссылки (подключение нового календаря). */
    val url: String = "",
    val busy: Boolean = false,
    val message: String? = null,
)

class CoachCalendarViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachCalendarState())
    val state: StateFlow<CoachCalendarState> = _state.asStateFlow()

    fun load() {
        // loadFailed is reset here, so a retry hides the earlier failure screen while the request
        // runs.
        _state.update { it.copy(loading = true, loadFailed = false) }
        viewModelScope.launch {
            runCatching {
                // Если ссылки ещё нет — выпускаем её (ошибку выпуска не учитываем) и перечитываем.
                val first = api.myCoachCalendar()
                if (first.link != null) first
                else {
                    // A failed issue is swallowed, so the second read can still return an overview
                    // whose link is null.
                    runCatching { api.issueCoachCalendarLink() }
                    api.myCoachCalendar()
                }
            }
                .onSuccess { overview -> _state.update { it.copy(loading = false, data = overview) } }
                .onFailure { e ->
                    _state.update {
                        // loadFailed is set only when nothing was loaded before. A failed reload
                        // keeps the old data on screen and shows just the message.
                        it.copy(loading = false, loadFailed = it.data == null, message = e.userMessage())
                    }
                }
        }
    }

    /** Поле ввода новой ссылки. */
    fun editUrl(value: String) = _state.update { it.copy(url = value.take(2000)) }

    /**
     * call returns a message to show, or null to fall back to done. For remove, call returns null,
     * so "Календарь убран" is shown.
     */
    private fun act(done: String?, call: suspend () -> String?) {
        // A second tap during a running call returns here without any message. busy is cleared
        // only after the call and the overview reread both finish.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { msg ->
                    // Перечитываем обзор после действия; если не вышло — оставляем прежние данные.
                    val fresh = runCatching { api.myCoachCalendar() }.getOrNull()
                    _state.update { it.copy(busy = false, data = fresh ?: it.data, message = msg ?: done) }
                }
                .onFailure { e ->
                    _state.update { it.copy(busy = false, message = (e.userMessage().ifBlank { "Не получилось — попробуйте ещё раз" })) }
                }
        }
    }

    /** Подключить введённую ссылку. */
    fun add() {
        // The URL is trimmed, so input with only spaces counts as empty and is rejected before any
        // request.
        val url = _state.value.url.trim()
        if (url.isEmpty()) {
            _state.update { it.copy(message = "Вставьте ссылку из другого календаря") }
            return
        }
        act(null) {
            val r = api.addCoachBusyCalendar(url)
            // Поле очищаем только после успешного ответа — не теряем, если запрос упал.
            _state.update { it.copy(url = "") }
            // A status of "error" means the calendar was added but could not be read. A null
            // lastError shows the word "ошибка".
            if (r.status == "error") "Подключён, но не читается: ${r.lastError ?: "ошибка"}"
            else "Календарь подключён"
        }
    }

    fun remove(id: String) = act("Календарь убран") { api.removeCoachBusyCalendar(id); null }

    fun sync(id: String) = act(null) {
        val r = api.syncCoachBusyCalendar(id)
        if (r.status == "error") "Не читается: ${r.lastError ?: "ошибка"}" else "Календарь прочитан"
    }

    /** Перевыпустить секретную ссылку. */
    fun reissue() = act("Новая ссылка готова — замените её в другом календаре") {
        // The new link comes from the overview that act rereads, not from this call's result.
        api.issueCoachCalendarLink()
        null
    }

    /** Разрешить или запретить ставить тренировки поверх занятости тренера. */
    fun setOverBusy(allow: Boolean) = act(
        if (allow) "Бассейн может ставить тренировки поверх вашей занятости"
        else "Бассейн не будет ставить тренировки на ваши занятые часы",
    ) { api.setCoachOverBusy(allow); null }

    fun clearMessage() = _state.update { it.copy(message = null) }

    fun copied() = _state.update { it.copy(message = "Ссылка скопирована") }
}

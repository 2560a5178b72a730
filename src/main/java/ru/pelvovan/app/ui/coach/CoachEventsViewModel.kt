package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachEvent
import ru.pelvovan.app.data.remote.CoachEventChild
import ru.pelvovan.app.data.remote.coachEventRoster
import ru.pelvovan.app.data.remote.coachEvents
import ru.pelvovan.app.data.remote.userMessage

/**
 * Состояние списка событий.
 *
 * [items] — мероприятия; [loading] — список грузится; [open] — открытое;
 * [roster] — его дети; [rosterLoading] — грузится открытое;
 * [busy] — идёт отметка оплаты (блокирует кнопки, чтобы не отметить дважды);
 * [notice] — сообщение об итоге; [error] — ошибка загрузки.
 */
data class CoachEventsUi(
    val items: List<CoachEvent> = emptyList(),
    val loading: Boolean = false,
    val open: CoachEvent? = null,
    val roster: List<CoachEventChild> = emptyList(),
    val rosterLoading: Boolean = false,
    val busy: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
)

/**
 * Входящие события тренера: список, открытое, отметить оплату/возврат.
 */
class CoachEventsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(CoachEventsUi())
    val state: StateFlow<CoachEventsUi> = _state.asStateFlow()

    /** Перечитать список событий из API. */
    fun load() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            runCatching { api.coachEvents().items }
                .onSuccess { items ->
                    _state.update { it.copy(items = items, loading = false, error = null) }
                }
                .onFailure { e ->
                    val message = e.userMessage()
                    // Items are kept on failure, so the last loaded list stays visible beside the
                    // error.
                    _state.update { it.copy(loading = false, error = message) }
                }
        }
    }

    /** Открыть карточку мероприятия и подгрузить его ростер. */
    fun open(event: CoachEvent) {
        // The roster is cleared first so the previous event's children never show under this
        // header.
        _state.update { it.copy(open = event, roster = emptyList(), error = null) }
        loadRoster()
    }

    /** Вернуться к списку. */
    fun close() {
        _state.update { it.copy(open = null, roster = emptyList()) }
        // Reloads the list so changes made in the card show up in it.
        load()
    }

    /** Перечитать ростер открытого мероприятия. Сервер присылает свежую копию
     * события — подменяем [open], чтобы шапка не врала. */
    fun loadRoster() {
        // With nothing open there is no roster to load, and the loading flag is left alone.
        val eventId = _state.value.open?.id ?: return
        _state.update { it.copy(rosterLoading = true) }
        viewModelScope.launch {
            runCatching { api.coachEventRoster(eventId) }
                .onSuccess { roster ->
                    _state.update { s ->
                        val open = s.open
                        // Уже успели закрыть или открыть другое — ростер протух.
                        if (open == null || open.id != eventId) return@update s
                        // When the server sends no event copy, the open one is kept as is.
                        s.copy(
                            rosterLoading = false,
                            roster = roster.items,
                            open = roster.event?.let { open.merged(it) } ?: open,
                            error = null,
                        )
                    }
                }
                .onFailure { e ->
                    val message = e.userMessage()
                    _state.update { it.copy(rosterLoading = false, error = message) }
                }
        }
    }

    /** Отметить взнос. Возвращается уже сейчас, в фоне обновляем ростер. */
    fun paid(child: CoachEventChild, amount: Int) =
        change(send = { id -> api.coachFeePaidWords(id, child, amount) }) { what ->
            "${child.athleteName}: $what"
        }

    /** Вернуть взнос. */
    fun unpaid(child: CoachEventChild) =
        change(send = { id -> api.coachFeeUnpaidWords(id, child) }) { what ->
            "${child.athleteName}: $what"
        }

    /** Общее тело отметки: блокируем двойное нажатие, шлём в фоне, после ответа
     * перечитываем ростер. */
    private fun change(send: suspend (String) -> String, done: (what: String) -> String) {
        // The id is taken at tap time, so the mark goes to this event even if another is opened
        // before the call returns.
        val eventId = _state.value.open?.id ?: return
        // A tap while a mark is in flight is dropped, not queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { send(eventId) }
                .onSuccess { what -> _state.update { it.copy(busy = false, notice = done(what)) } }
                .onFailure { e ->
                    val message = e.userMessage()
                    // A failed mark goes to notice, not error, so the list and roster stay on
                    // screen.
                    _state.update { it.copy(busy = false, notice = message) }
                }
            // Runs after success and failure alike, so the roster shows the server's state even
            // when the mark failed.
            loadRoster()
        }
    }

    /** Сбросить сообщение об итоге. */
    fun clearMessage() {
        _state.update { it.copy(notice = null) }
    }
}

/*
 * Keeps the state of a panel that shows one week of schedule data around a chosen day, fetched
 * through poolScheduleWeek and published as a StateFlow. The open or closed setting is read from
 * the session store at start and saved on each toggle. Calls to show set the day, and they load
 * only while the panel is open. Each load takes a ticket number so that only the newest response
 * changes the state.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.poolScheduleWeek
import ru.pelvovan.app.data.remote.userMessage

class PoolWeekViewModel(
    private val api: ApiService,
    private val store: SessionStore,
) : ViewModel() {
    private val _state = MutableStateFlow(PoolWeekState())
    val state: StateFlow<PoolWeekState> = _state.asStateFlow()

    /**
     * The last day and revision pair given to show, so that a repeated call is ignored; reveal
     * clears it so the next show runs even for the same pair.
     */
    private var shown: Pair<String, Int>? = null
    /**
     * Counts load calls; a response is applied only if its ticket still equals this value.
     */
    private var request = 0

    init {
        viewModelScope.launch {
            val window = runCatching { store.lanesWindow() }.getOrNull()
            if (_state.value.open == null) {
                // A failed read counts as open; a toggle made in the meantime is not overridden.
                _state.update { it.copy(open = window != "closed") }
                // Loads only once show has set a day; until then show itself loads when it is
                // called with the panel open.
                if (_state.value.open == true && shown != null) load()
            }
        }
    }

    /** Shows the given date; keeps the fetched week only while the date lies in it. */
    fun show(day: String, revision: Int) {
        if (day.isBlank() || shown == day to revision) return
        shown = day to revision
        _state.update { state ->
            val fetched = state.week
            // The week is kept only while the day falls in its range; the range compares strings,
            // so it relies on day strings that sort in calendar order.
            val week = fetched?.takeIf { day in it.from..it.to }
            // Focus survives only when the day is unchanged.
            val focus = if (day == state.day) state.focus else null
            state.copy(day = day, week = week, focus = focus)
        }
        if (_state.value.open == true) load()
    }

    fun load() {
        val mine = ++request
        // The day is read before launching, so the request stays tied to the day current at call
        // time.
        val day = _state.value.day
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.poolScheduleWeek(day) }
                .onSuccess { week -> if (mine == request) _state.update { it.copy(loading = false, week = week) } }
                .onFailure { error ->
                    if (mine != request) return@onFailure
                    // 404: the server does not offer the weekly schedule yet.
                    val message = when (error) {
                        is ResponseException ->
                            if (error.response.status.value == 404)
                                "Дорожки по дням заработают после обновления сервера."
                            else error.userMessage().ifBlank { "Не удалось загрузить дорожки" }
                        else -> error.userMessage().ifBlank { "Не удалось загрузить дорожки" }
                    }
                    _state.update { it.copy(loading = false, error = message) }
                }
        }
    }

    fun toggle() {
        // An unset (null) state counts as closed, so the first toggle opens the panel.
        val open = _state.value.open != true
        _state.update { it.copy(open = open) }
        // A failed save is ignored; the state has already changed.
        viewModelScope.launch { runCatching { store.setLanesWindow(if (open) "open" else "closed") } }
        if (open) load()
    }

    /** Switches between the whole week and a single day. */
    fun toggleWholeWeek() { _state.update { it.copy(wholeWeek = !it.wholeWeek) } }

    /** Opens the panel on the given date and focus. */
    fun reveal(day: String, focus: String?) {
        _state.update { it.copy(open = true, day = day, wholeWeek = false, focus = focus) }
        shown = null
    }
}

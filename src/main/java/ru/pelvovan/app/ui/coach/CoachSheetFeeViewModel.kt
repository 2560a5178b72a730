/*
 * Holds the state of a coach's fee sheet: events, optionally filtered by a day, the shown event
 * and its roster keyed by athlete id. load fetches the events and then the shown event's roster in
 * one coroutine and publishes them together, and next moves the selection by calling load. paid
 * and unpaid go through change, which uses the busy flag to block overlapping updates, stores the
 * result text as message and then reloads.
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
import ru.pelvovan.app.data.remote.CoachEventChild
import ru.pelvovan.app.data.remote.coachEventRoster
import ru.pelvovan.app.data.remote.coachEvents
import ru.pelvovan.app.data.remote.userMessage

class CoachSheetFeeViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(CoachSheetFeeUi())
    val state: StateFlow<CoachSheetFeeUi> = _state.asStateFlow()
    /**
     * Remembered across calls so next and the reloads after a fee change keep the same day filter;
     * clear does not reset it.
     */
    private var sheetDay: String? = null

    /**
     * By default this reloads the currently shown event for the last day; a null day skips
     * filtering.
     */
    fun load(pick: String? = _state.value.event?.id, day: String? = sheetDay) {
        sheetDay = day
        viewModelScope.launch {
            runCatching {
                val all = api.coachEvents().items
                // Keep only events that have not ended before the day and were created by then
                val list = day?.let { wanted ->
                    all.filter {
                        // Dates are compared as strings on their first ten characters; a blank or
                        // missing end falls back to the start.
                        val start = it.startsOn.take(10)
                        val end = it.endsOn?.takeIf { d -> d.isNotBlank() }?.take(10) ?: start
                        val created = it.createdOn?.takeIf { d -> d.isNotBlank() }?.take(10)
                        end >= wanted && (created == null || created <= wanted)
                    }
                } ?: all
                // If the picked event was filtered out or is null, the first event is shown; an
                // empty list gives no event and an empty roster.
                val shown = list.firstOrNull { it.id == pick } ?: list.firstOrNull()
                // When an athlete id repeats, associateBy keeps the last child.
                Triple(list, shown, shown?.let { api.coachEventRoster(it.id).items.associateBy { r -> r.athleteId } }.orEmpty())
            }.onSuccess { (list, shown, roster) ->
                _state.update { it.copy(events = list, event = shown, kids = roster) }
            }.onFailure { e ->
                _state.update { it.copy(events = emptyList(), event = null, kids = emptyMap(), message = e.userMessage()) }
            }
        }
    }

    fun clear() { _state.update { CoachSheetFeeUi() } }

    fun next() {
        val st = _state.value
        if (st.events.size < 2) return
        // An id not in the list gives -1, so the first event is chosen; with three events, index 2
        // wraps to 0.
        val idx = st.events.indexOfFirst { it.id == st.event?.id }
        load(st.events[(idx + 1) % st.events.size].id, sheetDay)
    }

    fun paid(child: CoachEventChild, amount: Int) = change { id ->
        "${child.athleteName}: ${api.coachFeePaidWords(id, child, amount)}"
    }

    fun unpaid(child: CoachEventChild) = change { id ->
        "${child.athleteName}: ${api.coachFeeUnpaidWords(id, child)}"
    }

    private fun change(block: suspend (String) -> String) {
        val id = _state.value.event?.id ?: return
        // busy is set before the launch, so a second call while a request runs is ignored.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Both outcomes reload, so the roster shows the server's state after the change.
            runCatching { block(id) }
                .onSuccess { msg -> _state.update { it.copy(busy = false, message = msg) }; load() }
                .onFailure { e -> _state.update { it.copy(busy = false, message = e.userMessage()) }; load() }
        }
    }

    fun clearMessage() { _state.update { it.copy(message = null) } }
}

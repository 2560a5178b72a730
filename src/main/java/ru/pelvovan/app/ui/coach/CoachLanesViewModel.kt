/*
 * Loads the pool lanes for one day from the API into an observable state. Each show call sets the
 * state to loading at once and then starts a request in the view model's scope.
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
import ru.pelvovan.app.data.remote.poolLanes
import ru.pelvovan.app.data.remote.userMessage

// Дорожки бассейна на выбранный день. Ответ применяется, только если
// выбранный день за время запроса не сменился.
class CoachLanesViewModel(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(CoachLanesState())
    val state: StateFlow<CoachLanesState> = _state.asStateFlow()

    fun show(day: String) {
        // Old data is kept only if it belongs to the same day. Showing day A again keeps A's lanes
        // on screen while they refresh, but switching to day B clears them. Any earlier error is
        // cleared either way.
        _state.update { it.copy(day = day, data = it.data?.takeIf { d -> d.day == day }, loading = true, failed = null) }
        viewModelScope.launch {
            // A failure becomes the error's user message, or a fixed fallback text if that message
            // is blank.
            runCatching { api.poolLanes(day) }
                .onSuccess { v ->
                    _state.update { if (it.day == day) it.copy(loading = false, data = v) else it }
                }
                .onFailure { e ->
                    _state.update { if (it.day == day) it.copy(loading = false, failed = e.userMessage().ifBlank { "Нет ответа" }) else it }
                }
        }
    }
}

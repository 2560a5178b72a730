/*
 * Keeps the owner analytics screen state in one StateFlow and fetches the chosen section from
 * ApiService. select and shiftMonth change the section or month, then call load, which picks the
 * endpoint from that state and writes data or an error message back, toggling loading around the
 * request.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.analyticsClub
import ru.pelvovan.app.data.remote.analyticsCoaches
import ru.pelvovan.app.data.remote.analyticsMix
import ru.pelvovan.app.data.remote.analyticsMoney
import ru.pelvovan.app.data.remote.analyticsToday
import ru.pelvovan.app.data.remote.analyticsUsage
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage

class OwnerAnalyticsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(AnalyticsState())
    val state: StateFlow<AnalyticsState> = _state.asStateFlow()

    fun select(part: AnalyticsPart) {
        _state.update { it.copy(part = part, error = null) }
        load()
    }

    /**
     * A null month means the current one, taken as the first seven characters of today(); targets
     * are compared as strings, so a shift past the current month is dropped.
     */
    fun shiftMonth(delta: Int) {
        val current = today().take(7)
        val target = shiftMonth(_state.value.month ?: current, delta)
        if (target > current) return // не уходим дальше текущего месяца
        _state.update { it.copy(month = target) }
        load()
    }

    fun load() {
        // Part and month are read before the coroutine starts, so the request uses the values just
        // set.
        val s = _state.value
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                when (s.part) {
                    AnalyticsPart.Today -> {
                        val t = api.analyticsToday()
                        // A failure of usage or mix becomes null rather than failing the whole
                        // load, and usage is kept only when ready.
                        val u = runCatching { api.analyticsUsage() }.getOrNull()?.takeIf { it.ready }
                        _state.update { it.copy(today = t, usage = u) }
                    }
                    AnalyticsPart.Money -> _state.update { it.copy(money = api.analyticsMoney(s.month)) }
                    AnalyticsPart.Club -> {
                        val c = api.analyticsClub(s.month)
                        val mix = runCatching { api.analyticsMix(s.month) }.getOrNull()
                        _state.update { it.copy(club = c, mix = mix) }
                    }
                    AnalyticsPart.Coaches -> _state.update { it.copy(coaches = api.analyticsCoaches(s.month)) }
                }
            }.onFailure { e ->
                _state.update { it.copy(error = e.userMessage().ifBlank { "Аналитика не загрузилась" }) }
            }
            // Reached after success and failure alike, since runCatching absorbs the exception.
            _state.update { it.copy(loading = false) }
        }
    }
}

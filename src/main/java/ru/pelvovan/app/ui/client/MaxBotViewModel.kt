/*
 * Holds the screen state for linking a MAX bot. connect fetches a link from the API, stores it as
 * startUrl and opens it; disconnect calls the API, drops the profile locally, then reloads the bot
 * state from the server. Every result goes into one MutableStateFlow, exposed read-only as state
 * and changed only through copy. connect and disconnect return early while busy is set. The links
 * counter lets load tell whether a link was issued while it ran.
 */
package ru.pelvovan.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.MaxBotProfile
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.maxBotLink
import ru.pelvovan.app.data.remote.maxBotOff
import ru.pelvovan.app.data.remote.maxBotState
import ru.pelvovan.app.data.remote.userMessage

/** Подключение MAX-бота по ссылке с сервера и его отключение. */
class MaxBotViewModel(
    private val api: ApiService,
    private val session: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow(MaxBotUi())
    val state: StateFlow<MaxBotUi> = _state.asStateFlow()

    /** Счётчик выданных ссылок — если за время [load] выдали новую ссылку, [load] её не стирает. */
    private var links = 0

    init {
        viewModelScope.launch {
            // If reading the stored flag fails, the bar stays visible.
            val hidden = runCatching { session.maxBarHidden() }.getOrDefault(false)
            _state.update { it.copy(barHidden = hidden) }
        }
    }

    fun load() {
        // Snapshot of the counter taken before the request. For example, if launched is 2 and
        // connect succeeds meanwhile (links becomes 3), the counts differ, so load keeps the new
        // startUrl instead of clearing it.
        val launched = links
        viewModelScope.launch {
            // On any failure or null result, load leaves the state unchanged and reports nothing.
            val bot = runCatching { api.maxBotState() }.getOrNull() ?: return@launch
            _state.update { it.copy(bot = bot, startUrl = if (launched == links) null else it.startUrl) }
        }
    }

    /** Запрашивает ссылку подключения и открывает её. */
    fun connect() {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { api.maxBotLink().url }
                .onSuccess { url ->
                    if (url.isBlank()) {
                        _state.update { it.copy(busy = false, message = "Бот бассейна в MAX сейчас не работает") }
                    } else {
                        // Incremented before startUrl is stored, so any load already in flight
                        // sees a changed count.
                        links += 1
                        _state.update { it.copy(busy = false, startUrl = url) }
                        openUrl(url)
                    }
                }
                .onFailure { error -> _state.update { it.copy(busy = false, message = error.userMessage()) } }
        }
    }

    /** Отключить бота; пустой [MaxBotProfile.id] не отправляется. */
    fun disconnect(profile: MaxBotProfile) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { api.maxBotOff(profile.id.takeIf(String::isNotBlank)) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            bot = it.bot?.without(profile),
                            busy = false,
                            startUrl = null,
                            message = "MAX-бот отключён",
                        )
                    }
                    // Reloads so server data replaces the locally trimmed bot. This load clears
                    // startUrl unless a new link is issued in the meantime.
                    load()
                }
                .onFailure { error -> _state.update { it.copy(busy = false, message = error.userMessage()) } }
        }
    }

    /** Закрыть полосу: скрытие запоминается в [SessionStore]. */
    fun hideBar() {
        // The bar hides at once. If persisting fails, the error is ignored, and init will show the
        // bar again in a new view model.
        _state.update { it.copy(barHidden = true) }
        viewModelScope.launch { runCatching { session.hideMaxBar() } }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }
}

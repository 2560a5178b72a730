package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachProfileData
import ru.pelvovan.app.data.remote.PoolCoachesResponse
import ru.pelvovan.app.data.remote.PoolPricesRequest
import ru.pelvovan.app.data.remote.poolCoaches
import ru.pelvovan.app.data.remote.poolPrices
import ru.pelvovan.app.data.remote.savePoolCoach
import ru.pelvovan.app.data.remote.savePoolPrices
import ru.pelvovan.app.data.remote.userMessage

/**
 * Holds the prices and the coach list for the pool settings screen. Each list loads and reports
 * its own error separately.
 */
class PoolSettingsViewModel : ViewModel() {
    private val api = ApiService.create()

    private val _state = MutableStateFlow(PoolSettingsState())
    val state: StateFlow<PoolSettingsState> = _state.asStateFlow()

    fun loadPrices() {
        viewModelScope.launch {
            runCatching { api.poolPrices() }
                .onSuccess { r -> _state.update { it.copy(prices = r, pricesErr = null) } }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    // The error is shown only when no prices have been loaded yet
                    _state.update { if (it.prices == null) it.copy(pricesErr = msg) else it }
                }
        }
    }

    fun savePrices(
        year: Int,
        label: String,
        body: PoolPricesRequest,
        onDone: () -> Unit,
    ) = save("Цены на $label сохранены", onDone, false) {
        val r = api.savePoolPrices(year, body)
        // The server's reply replaces the prices in state, so the screen shows what was stored
        // rather than what was sent.
        _state.update { it.copy(prices = r) }
    }

    fun loadCoaches() {
        viewModelScope.launch {
            runCatching { api.poolCoaches() }
                .onSuccess { takeCoaches(it) }
                .onFailure { e ->
                    val msg = e.userMessage().ifBlank { "Нет ответа" }
                    // The error is shown only when no coaches have been loaded yet
                    _state.update { if (it.coaches == null) it.copy(coachesErr = msg) else it }
                }
        }
    }

    private fun takeCoaches(r: PoolCoachesResponse) {
        // Counts coaches with a pending draft; e.g. 5 items with 2 drafts gives 2. The count is
        // only written if loaded is already non-null.
        val pending = r.items.count { c -> c.pending != null }
        _state.update {
            it.copy(
                loaded = it.loaded?.copy(pending = pending),
                coaches = r,
                coachesErr = null,
            )
        }
        // Both the draft photo and the current profile photo are requested, with nulls dropped. A
        // repeated id is requested once per occurrence.
        r.items.flatMap { c ->
            listOf(c.pending?.data?.photoAttachmentId, c.profile?.photoAttachmentId)
        }.filterNotNull().forEach { loadThumb(it) }
    }

    fun saveCoach(
        userId: String,
        data: CoachProfileData,
        onDone: () -> Unit,
    ) = save("Анкета сохранена — она уже действующая", onDone) {
        api.savePoolCoach(userId, data)
        // Re-reads the whole list after saving, so the pending count and thumbnails are rebuilt
        // from the server.
        takeCoaches(api.poolCoaches())
    }

}

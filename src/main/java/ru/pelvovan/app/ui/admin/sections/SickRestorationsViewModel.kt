/*
 * Holds the state of the sick-decisions screen, filtered by period and group, and reloads it from
 * the API whenever that filter changes. open() resets the filter to "year" with no group, while
 * setPeriod and setGroup change one field and clear the old data. Each of these calls load(),
 * which tags its request with a counter so that only the newest request's result or error reaches
 * the state.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.sickDecisions
import ru.pelvovan.app.data.remote.userMessage

internal class SickRestorationsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(SickRestorationsState())
    val state: StateFlow<SickRestorationsState> = _state.asStateFlow()

    /**
     * Raised once per load(); a response whose id no longer matches is ignored, so an older reply
     * arriving after a newer one is dropped.
     */
    private var requestNo = 0

    fun open() {
        val s = _state.value
        // The reset only happens when the filter differs, so a reopen with the default filter
        // keeps the shown data while it reloads.
        if (s.period != "year" || s.groupId != null) {
            _state.update { it.copy(period = "year", groupId = null, data = null) }
        }
        load()
    }

    fun setPeriod(period: String) {
        if (period == _state.value.period) return
        _state.update { it.copy(period = period, data = null) }
        load()
    }

    fun setGroup(groupId: String?) {
        if (groupId == _state.value.groupId) return
        _state.update { it.copy(groupId = groupId, data = null) }
        load()
    }

    fun load() {
        val requestId = ++requestNo
        // Snapshot taken before the loading update, so the request uses the filter as it was at
        // call time.
        val asked = _state.value
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.sickDecisions(asked.period, asked.groupId) }
                .onSuccess { resp ->
                    if (requestId != requestNo) return@onSuccess
                    _state.update {
                        // Keep the currently picked group selectable even if the response no longer lists it.
                        val picked = it.groups.firstOrNull { g -> g.id == resp.groupId }
                        val groups = if (picked != null && resp.groups.none { g -> g.id == picked.id }) {
                            resp.groups + picked
                        } else {
                            resp.groups
                        }
                        it.copy(
                            groupId = resp.groupId,
                            data = resp,
                            groups = groups,
                            loading = false,
                        )
                    }
                }
                .onFailure { e ->
                    val message = e.userMessage()
                    if (requestId != requestNo) return@onFailure
                    // A blank message leaves error null.
                    _state.update { it.copy(loading = false, error = message.ifBlank { null }) }
                }
        }
    }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatStaffThread
import ru.pelvovan.app.data.remote.chatStaffThreads
import ru.pelvovan.app.data.remote.staffCoaches
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    /* ── staff (персонал) ──────────────────────────────────────────── */
    fun loadStaff(force: Boolean) {
        // Once a load has succeeded, later calls do nothing unless force is true.
        if (_state.value.staffLoaded && !force) return
        // The previous error is cleared here so the screen shows loading rather than a stale
        // failure.
        _state.update { it.copy(staffLoading = true, staffFailed = false, staffError = null) }
        viewModelScope.launch {
            // Only a failure of the staff thread request reaches onFailure; the previous thread
            // lists stay in state and staffLoaded keeps its old value.
            runCatching {
                val staff = chatStaffThreads(api).items
                // Coaches are optional: if they fail to load, only the staff threads are shown
                val coaches = runCatching { staffCoaches(api).items.filter { it.active } }
                    .getOrDefault(emptyList())
                    .map { ChatStaffThread(it.id, it.name) }
                staff to coaches
            }.onSuccess { (st, co) ->
                _state.update { o ->
                    o.copy(staffLoading = false, staffLoaded = true, staffThreads = st, coachThreads = co)
                }
            }.onFailure { e ->
                _state.update { o ->
                    o.copy(staffLoading = false, staffFailed = true, staffError = e.userMessage())
                }
            }
        }
    }

}

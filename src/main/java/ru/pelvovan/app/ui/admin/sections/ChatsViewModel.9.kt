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
import ru.pelvovan.app.data.remote.chatStaffThread
import ru.pelvovan.app.data.remote.userMessage

/**
 * Состояние и загрузка чатов дашборда.
 */
class ChatsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    fun openStaffThread(row: ChatStaffThread) {
        // Clearing the items and counters before the request stops the previous thread's messages
        // and waiting count from showing under the new row while it loads.
        _state.update {
            it.copy(
                staffOpen = row,
                staffItems = emptyList(),
                staffLoading = true,
                staffSending = false,
                staffCleared = false,
                staffWaiting = 0,
                staffError = null
            )
        }
        viewModelScope.launch {
            // The result is applied only if the same coachId is still open. A slower reply for an
            // earlier row is dropped, so quick switching never mixes threads.
            runCatching { chatStaffThread(api, row.coachId) }
                .onSuccess { res ->
                    _state.update { s ->
                        if (s.staffOpen?.coachId != row.coachId) s else s.copy(
                            staffLoading = false,
                            staffSending = false,
                            staffItems = res.items,
                            staffCleared = res.cleared,
                            staffWaiting = res.waiting
                        )
                    }
                }
                .onFailure { e ->
                    // Ответ мог прийти, когда открыт уже другой диалог.
                    _state.update {
                        if (it.staffOpen?.coachId != row.coachId) it
                        else it.copy(staffLoading = false, staffSending = true, staffError = e.userMessage())
                    }
                }
        }
    }

    /**
     * Дотянуть только нитку открытой пары, без спиннера.
     */
    private fun reloadStaffThread(coachId: String) {
        viewModelScope.launch {
            // This leaves staffLoading and staffWaiting as they are, and a failure goes to the
            // general error field even if the pair has since been closed.
            runCatching { chatStaffThread(api, coachId) }
                .onSuccess { res ->
                    _state.update { s ->
                        if (s.staffOpen?.coachId != coachId) s
                        else s.copy(staffItems = res.items, staffCleared = res.cleared)
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun closeStaffThread() {
        // selected is cleared together with the thread, so closing returns to a list with nothing
        // chosen.
        _state.update {
            it.copy(selected = null, staffOpen = null, staffItems = emptyList(), staffSending = false)
        }
        loadStaff(force = true)
    }

}

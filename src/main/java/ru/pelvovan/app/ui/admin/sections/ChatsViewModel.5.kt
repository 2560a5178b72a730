package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.data.remote.chatThread
import ru.pelvovan.app.data.remote.chatToSupport

class ChatsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state

    /**
     * Passes the open chat thread to technical support and then reloads the thread.
     */
    fun toSupport() {
        // Captured now, because the user may open another thread before the call returns.
        val open: ChatThread = _state.value.open ?: return
        // Blocks a repeat tap and any overlap with message sending.
        if (_state.value.toSupportBusy || _state.value.sending) return
        _state.update { it.copy(toSupportBusy = true) }
        viewModelScope.launch {
            runCatching { chatToSupport(api, open.clientId) }
                .onSuccess {
                    // Дозагрузить тред; если не вышло — оставить флаг «передано», перезагрузить позже.
                    val res = runCatching { chatThread(api, open.clientId) }.getOrNull()
                    _state.update {
                        // When the reload fails, the client id is kept in toSupportDone so the
                        // thread still shows as passed until reloadThread succeeds.
                        if (res == null) it.copy(toSupportBusy = false, toSupportDone = open.clientId,
                            toSupportError = "Передано в техподдержку")
                        else if (it.open?.clientId == open.clientId)
                            // Thread items are replaced only if the same client is still open, and
                            // a pending "done" mark is cleared only when it belongs to this
                            // client.
                            it.copy(thread = res.items, cleared = res.cleared, toSupportBusy = false,
                                toSupportDone = it.toSupportDone.takeIf { d -> d != open.clientId },
                                toSupportError = "Передано в техподдержку")
                        else it.copy(toSupportBusy = false, toSupportError = "Передано в техподдержку")
                    }
                    if (res == null) reloadThread(open.clientId)
                }
                .onFailure { e -> _state.update { it.copy(toSupportBusy = false, toSupportError = chatToSupportError(e)) }; reloadThread(open.clientId) }
        }
    }
}

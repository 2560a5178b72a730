package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.replyToClient
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    /** Ответ админа в чат клиента; после отправки тред перезагружается. */
    fun reply(text: String) {
        val thread = _state.value.open ?: return
        // Blank text, or a pending send or toSupportBusy, drops the call so one tap never sends
        // twice.
        if (text.isBlank() || _state.value.sending || _state.value.toSupportBusy) return
        // Set before launching so a repeat call is rejected at once.
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            runCatching { replyToClient(api, thread.clientId, text.trim()) }
                .onSuccess {
                    _state.update {
                        // replySent is true only if the replied thread is still open, since the
                        // admin may switch threads mid-request.
                        it.copy(
                            sending = false,
                            replySent = it.open?.clientId == thread.clientId,
                            toast = "Ответ отправлен",
                        )
                    }
                    reloadThread(thread.clientId)
                }
                .onFailure { t -> _state.update { it.copy(sending = false, toast = userMessage(t)) } }
        }
    }

    /**
     * Clears the one-shot flag once the screen has reacted.
     */
    fun sentSeen() { _state.update { it.copy(replySent = false) } }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.clearedWords
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.data.remote.clearChatThread
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    /** Очищает переписку открытого диалога. */
    fun clearThread() {
        // The dialog is captured before the request, so the reply is checked against this clientId
        // even if the user switches dialogs meanwhile. With no dialog open, no request is sent.
        val open: ChatThread = _state.value.open ?: return
        viewModelScope.launch {
            // Any thrown error becomes a toast instead of escaping the coroutine.
            runCatching { api.clearChatThread(open.clientId) }
                .onSuccess { resp ->
                    _state.update { s ->
                        // Сообщение показывается всегда; переписка сбрасывается, только если диалог всё ещё открыт
                        if (s.open?.clientId == open.clientId) {
                            s.copy(
                                threadError = null,
                                thread = emptyList(),
                                toast = clearedWords(resp.hidden),
                                toastSuccess = true,
                            )
                        } else s.copy(
                            toast = clearedWords(resp.hidden),
                            toastSuccess = true,
                        )
                    }
                    // Runs only after a successful clear, whichever dialog is open by then.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(toast = e.userMessage()) } }
        }
    }

}

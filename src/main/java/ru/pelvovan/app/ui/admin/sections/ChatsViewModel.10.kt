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
import ru.pelvovan.app.data.remote.chatStaffReply
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    /** Сбрасывает флаг «отправка только что завершилась» — после показа реакции. */
    fun staffSentSeen() { _state.update { it.copy(staffReplyShown = false) } }

    /** Ответ админа тренеру в открытой ветке. Перечитываем ветку с сервера после успешной отправки. */
    fun staffReply(text: String) {
        val open = _state.value.staffOpen ?: return
        // Blank text, or a reply already in flight, is ignored.
        if (text.isBlank() || _state.value.staffSending) return
        // The flag is set before launching, so repeated taps during the network call are dropped
        // by the check above.
        _state.update { it.copy(staffSending = true) }
        viewModelScope.launch {
            runCatching { chatStaffReply(api, open.coachId, text.trim()) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            staffSending = false,
                            staffReplyShown = it.staffOpen?.coachId == open.coachId,
                            staffMessage = "Сообщение отправлено",
                        )
                    }
                    // Uses the coach captured at send time, not the thread open now.
                    reloadStaffThread(open.coachId)
                }
                .onFailure { e ->
                    _state.update { it.copy(staffSending = false, staffMessage = userMessage(e)) }
                }
        }
    }
}

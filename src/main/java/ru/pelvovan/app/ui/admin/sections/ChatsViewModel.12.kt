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
import ru.pelvovan.app.data.remote.chatTeamClear
import ru.pelvovan.app.data.remote.chatTeamSend
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.TeamRoom

/**
 * The Chats tab: private conversations and the shared team chat.
 */
class ChatsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    // ---- Team chat ----

    fun teamReply(text: String) {
        // Blank text is ignored, and a call made while a send is in flight is dropped, so one tap
        // sends one message.
        if (text.isBlank() || _state.value.team.sending) return
        // The flag is raised before the coroutine starts, so a repeat call right after already
        // sees it.
        _state.update { it.copy(team = it.team.copy(sending = true)) }
        viewModelScope.launch {
            // Trimming never leaves an empty message, since blank text was rejected above.
            runCatching { chatTeamSend(api, text.trim()) }
                .onSuccess {
                    // The "sent" flash is only raised while the team room is open.
                    _state.update { it.copy(team = it.team.copy(sending = false, sent = it.team.open)) }
                    fetchTeam(first = false)
                }
                .onFailure { e ->
                    _state.update { it.copy(team = it.team.copy(sending = false), error = e.userMessage()) }
                }
        }
    }

    /** The team composer's "sent" flash has finished. */
    fun teamSentSeen() {
        _state.update { it.copy(team = it.team.copy(sent = false)) }
    }

    /** Deletes the whole team chat. */
    fun clearTeam() {
        viewModelScope.launch {
            // On failure the team room is left as it was; only the error is set.
            runCatching { chatTeamClear(api) }
                .onSuccess { r ->
                    // The team room starts over empty; the count of hidden messages is shown as a notice.
                    _state.update { it.copy(team = TeamRoom(), error = clearedWords(r.hidden), notice = true) }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
        }
    }

}

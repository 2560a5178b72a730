package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatCoachTarget
import ru.pelvovan.app.data.remote.chatToCoach
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.data.remote.chatThread

class ChatsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    // Передать открытый диалог тренеру, затем перечитать тред. Если тред не
    // перечитался — подгружаем его заново через reloadThread.
    fun toCoach(target: ChatCoachTarget) {
        val t = _state.value.open ?: return
        // Ignore the call while a handoff or a send is running, so one tap cannot start two
        // handoffs.
        if (_state.value.toSupportBusy || _state.value.sending) return
        _state.update { it.copy(toSupportBusy = true) }
        viewModelScope.launch {
            runCatching { chatToCoach(api, t.clientId, target.athleteId) }
                .onSuccess { ack ->
                    val cn = ack.coachName ?: target.coachName
                    // The name from the reply wins over the target's; with no name at all the note
                    // is just "Передано тренеру".
                    val who = cn?.let { " $it" } ?: ""
                    val done = "Передано тренеру$who"
                    // A failed re-read becomes null: the handoff itself already succeeded, so the
                    // success note is still shown.
                    val thread = runCatching { chatThread(api, t.clientId) }.getOrNull()
                    _state.update { s ->
                        if (thread == null) {
                            // toSupportDone keeps this clientId to mark the handoff done while its
                            // thread is not refreshed.
                            s.copy(
                                toSupportBusy = false, toSupportDone = t.clientId,
                                note = done,
                            )
                        } else if (s.open?.clientId != t.clientId) {
                            // The user opened another dialog meanwhile; don't put this client's
                            // thread into it.
                            s.copy(
                                toSupportBusy = false,
                                note = done,
                            )
                        } else {
                            s.copy(
                                toSupportBusy = false,
                                items = thread.items, cleared = thread.cleared,
                                toSupportDone = if (s.toSupportDone == t.clientId) null else s.toSupportDone,
                                coaches = thread.coaches, kids = thread.kids,
                                note = done,
                            )
                        }
                    }
                    if (thread == null) reloadThread(t.clientId)
                }
                .onFailure { e ->
                    val msg = userMessage(e)
                    // 404 с «Cannot …» / «Не найдено» — на сервере ещё нет этого метода.
                    val noApi = (e as? ResponseException)?.response?.status?.value == 404 &&
                        (msg.startsWith("Cannot ") || msg == "Не найдено")
                    _state.update { s ->
                        s.copy(
                            toSupportBusy = false,
                            note = if (noApi) {
                                "Сервер ещё не обновлён: «Передать тренеру» заработает после выкладки"
                            } else {
                                msg
                            },
                        )
                    }
                    // The thread is reloaded after a failed handoff as well.
                    reloadThread(t.clientId)
                }
        }
    }
}

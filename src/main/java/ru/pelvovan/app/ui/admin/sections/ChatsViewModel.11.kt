package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.clearedWords
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.chatClearStaffThread
import ru.pelvovan.app.data.remote.chatTeam
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.TeamRoom

class ChatsViewModel(
    private val api: ApiService,
) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state

    fun clearStaffThread() {
        // Capture the thread at call time. The request is keyed by this coachId, and by the time
        // it returns the state may point to another thread or to none.
        val open = _state.value.staffOpen ?: return
        viewModelScope.launch {
            runCatching { api.chatClearStaffThread(open.coachId) }
                .onSuccess { r ->
                    _state.update {
                        // Ветка с коучем закрыта или сменилась — только уведомление
                        if (it.staffOpen?.coachId != open.coachId) it.copy(
                            notice = clearedWords(r.hidden), noticeOk = true,
                        )
                        else it.copy(
                            staffOpen = null, staffMessages = emptyList(),
                            notice = clearedWords(r.hidden), noticeOk = true,
                        )
                    }
                    // The staff list is reloaded after every successful clear, whether or not the
                    // cleared thread is still open.
                    loadStaff(force = true)
                }
                .onFailure { e -> _state.update { it.copy(notice = e.userMessage()) } }
        }
    }

    // ---- «Командный» чат: открыть/закрыть ----

    fun openTeam() {
        _state.update {
            // Start from a new TeamRoom so items and errors from an earlier opening are not shown
            // while loading.
            it.copy(team = TeamRoom(open = true, loading = true))
        }
        viewModelScope.launch { fetchTeam(true) }
    }

    /**
     * Загрузить ленту «Командного» чата. Ответ применяется, только пока чат открыт.
     * [first] — первая загрузка: берёт счётчик со страницы, а ошибку показывает в самой
     * комнате; иначе ошибка уходит в общее уведомление.
     */
    private suspend fun fetchTeam(first: Boolean) {
        runCatching { api.chatTeam() }
            .onSuccess { page ->
                _state.update {
                    // A reply that arrives after closeTeam is dropped, so a late load never
                    // refills a closed room.
                    if (!it.team.open) it
                    else it.copy(team = it.team.copy(
                        items = page.items, fresh = if (first) page.unread else it.team.fresh,
                        loading = false, failed = false, error = null, cleared = page.cleared,
                    ))
                }
            }
            .onFailure { e ->
                val msg = e.userMessage()
                _state.update {
                    if (!it.team.open) it
                    else if (first) it.copy(team = it.team.copy(loading = false, failed = true, error = msg))
                    else it.copy(notice = msg)
                }
            }
    }

    fun closeTeam() { _state.update { it.copy(team = TeamRoom()) } }

}

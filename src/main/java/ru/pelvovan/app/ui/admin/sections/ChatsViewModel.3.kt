package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.data.remote.chatThread
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel : ViewModel() {
    private val api: ApiService = ApiProvider.api

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()

    fun openThread(thread: ChatThread) {
        // Reset synchronously before the request so the previous thread's messages, coaches and
        // kids never show under the newly opened thread while it loads.
        _state.update {
            it.copy(
                open = thread,
                messages = emptyList(),
                openLoading = true,
                openFailed = false,
                cleared = false,
                coaches = emptyList(),
                kids = emptyList(),
            )
        }
        viewModelScope.launch {
            // Results are matched by clientId, not by request, so if the same thread is reopened,
            // whichever response arrives last wins.
            runCatching { api.chatThread(thread.clientId) }
                .onSuccess { p ->
                    _state.update { cur ->
                        // Apply only if this thread is still the open one.
                        if (cur.open?.clientId == thread.clientId) {
                            cur.copy(
                                messages = p.items,
                                openLoading = false,
                                openFailed = false,
                                cleared = p.cleared,
                                toSupportDone =
                                    if (cur.toSupportDone == thread.clientId) null else cur.toSupportDone,
                                coaches = p.coaches,
                                kids = p.kids,
                            )
                        } else {
                            cur
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { cur ->
                        if (cur.open?.clientId == thread.clientId) {
                            // Messages stay empty here and openFailed tells the UI the load failed
                            // rather than the thread having no messages.
                            cur.copy(openLoading = false, openFailed = true, openError = e.userMessage())
                        } else {
                            cur
                        }
                    }
                }
        }
    }

    private fun reloadThread(clientId: String) {
        viewModelScope.launch {
            // Unlike openThread, this leaves openLoading and the shown messages alone, so on
            // failure the current list stays and only openError changes.
            runCatching { api.chatThread(clientId) }
                .onSuccess { p ->
                    _state.update { cur ->
                        if (cur.open?.clientId == clientId) {
                            cur.copy(
                                messages = p.items,
                                cleared = p.cleared,
                                toSupportDone =
                                    if (cur.toSupportDone == clientId) null else cur.toSupportDone,
                                coaches = p.coaches,
                                kids = p.kids,
                            )
                        } else {
                            cur
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(openError = e.userMessage()) }
                }
        }
    }


    fun closeThread() {
        // With open set to null, any response still in flight fails the clientId check and is
        // dropped.
        _state.update { it.copy(message = null, open = null, messages = emptyList(), openFailed = false) }
        refresh()
    }

}

package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.chatThreads
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.TeamRoom

class ChatsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()
    private var opened = false
    private var searchJob: Job? = null
    private var searchSeq = 0
    private var textJob: Job? = null
    private var textSeq = 0

    init { refresh() }

    // The first entry only marks the screen as opened; later entries reset the chat view and reload.
    fun enter() {
        // The constructor's init block already called refresh, so skipping here keeps the first
        // entry from loading the threads twice.
        if (!opened) { opened = true; return }
        _state.update {
            it.copy(
                openThread = null, messages = emptyList(), messagesLoading = false,
                sending = false, openDraft = null, allUsers = emptyList(),
                allUsersLoading = false, team = TeamRoom(),
            )
        }
        refresh()
    }

    fun refresh() {
        // The loading flag is set and the old error cleared before the request starts, so a retry
        // never shows a stale error beside the spinner.
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // Both success and failure reset isLoading.
            runCatching { chatThreads(api).items }
                .onSuccess { items ->
                _state.update {
                    it.copy(isLoading = false,
                        threads = items)
                }
            }
                .onFailure { e -> _state.update { it.copy(isLoading = false, error = e.userMessage()) } }
        }
    }

}

package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.userMessage

class ChatsViewModel : ViewModel() {
    private val api: ApiService = ServiceLocator.api
    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state

    // Открыть файл чата — для вью во весь экран; байты грузятся в фоне.
    fun openFile(id: String, title: String) {
        // The viewer opens at once in the loading state, before any bytes exist.
        _state.update { it.copy(viewing = ViewedFile(id, title, true)) }
        viewModelScope.launch {
            // The ?.copy leaves viewing null if the file was closed before the bytes arrived. On
            // failure the viewer is closed and the error is shown instead.
            runCatching { api.fileBytes(id) }.onSuccess { b ->
                _state.update { it.copy(viewing = it.viewing?.copy(loading = false, bytes = b.first, mime = b.second)) }
            }.onFailure { e ->
                _state.update { it.copy(viewing = null, error = e.userMessage()) }
            }
        }
    }
    fun closeFile() = _state.update { it.copy(viewing = null) }
    // Сброс флага после того, как экран его обработал.
    fun clearedSeen() = _state.update { it.copy(cleared = false) }
    fun clearMessage() = _state.update { it.copy(error = null) }
}

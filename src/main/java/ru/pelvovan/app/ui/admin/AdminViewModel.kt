package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.pelvovan.app.data.remote.ApiService

class AdminViewModel(internal val api: ApiService) : ViewModel() {

    internal val _state = MutableStateFlow(AdminState())
    val state: StateFlow<AdminState> = _state.asStateFlow()
}

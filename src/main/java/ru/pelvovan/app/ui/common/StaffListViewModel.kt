/*
 * Keeps the staff list as Compose state: it is fetched once through the API in the view model's
 * scope and kept until a forced reload, and a failure sets error while leaving earlier items in
 * place.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.userMessage

/**
 * Лениво кешируемый список сотрудников ([ApiService.staff]); повторно
 * загружается только при `force = true`.
 */
public class StaffListViewModel(private val api: ApiService) : ViewModel() {

    public var items: List<StaffMember>? by mutableStateOf(null)
        private set

    public var error: String? by mutableStateOf(null)
        private set

    public fun load(force: Boolean = false) {
        // Items stay null until a request succeeds, so a second call made while the first is still
        // running starts another request.
        if (items != null && !force) return
        viewModelScope.launch {
            runCatching { api.staff() }
                .onSuccess {
                    items = it.items
                    error = null
                }
                .onFailure { error = it.userMessage() }
        }
    }
}

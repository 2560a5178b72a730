/*
 * Runs password reset and login-phone change for one selected search target and publishes every
 * step as a new SearchActionState through a StateFlow. start picks the target, then reset or
 * changePhone each launch one API call, and the busy check skips a call while busy is set. close
 * clears everything except a pending changed notice, which stays until consumeChanged drops it.
 */
package ru.pelvovan.app.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SearchTarget
import ru.pelvovan.app.data.remote.changeLoginPhone
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.userMessage

class SearchActionsViewModel(
    private val api: ApiService,
) : ViewModel() {
    private val _state = MutableStateFlow(SearchActionState())
    val state: StateFlow<SearchActionState> = _state.asStateFlow()

    fun start(
        target: SearchTarget,
        phone: String?,
    ) {
        // Ignored while a request runs or a reset result is held, so a new target cannot replace
        // that result before close.
        if (_state.value.temp != null || _state.value.busy) return
        // Replaces the whole state, dropping any earlier error and changed notice.
        _state.value =
            SearchActionState(
                target = target,
                phone = phone.orEmpty(),
            )
    }

    fun close() {
        // Refused while busy; otherwise only the changed notice carries over into the fresh state.
        if (_state.value.busy) return
        _state.value = SearchActionState(changed = _state.value.changed)
    }

    fun consumeChanged() {
        _state.update { it.copy(changed = null) }
    }

    fun reset() {
        // Without a selected target there is nothing to act on, so the call returns silently.
        val id = _state.value.target?.id ?: return
        if (_state.value.busy) return
        // busy is set before launching so repeat calls stop at the guard above; clearing error
        // hides the previous failure.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // runCatching sends any thrown exception to onFailure, which clears busy and stores a
            // message for the user.
            runCatching { api.resetUserPassword(id) }
                .onSuccess { res -> _state.update { it.copy(busy = false, temp = res) } }
                .onFailure { e ->
                    _state.update {
                        it.copy(busy = false, error = e.userMessage())
                    }
                }
        }
    }

    fun changePhone(phone: String) {
        val id = _state.value.target?.id ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching { api.changeLoginPhone(id, phone) }
                .onSuccess { res ->
                    val effectivePhone = res.phone?.takeIf { it.isNotBlank() } ?: phone
                    val released = res.released
                    // Empty unless the response reports a released account; that account is named
                    // by its name, else its formatted phone, else by nothing.
                    val freed =
                        released?.let { free ->
                            val name =
                                free.name?.takeIf { it.isNotBlank() }
                                    ?: free.phone?.takeIf { it.isNotBlank() }?.let(::formatPhone)
                            ". Освобождён у пустой учётки${name?.let { " $it" }.orEmpty()}."
                        }.orEmpty()
                    // Assigned rather than updated, so target, busy and error return to defaults
                    // and only the notice remains.
                    _state.value =
                        SearchActionState(
                            changed =
                                PhoneChanged(
                                    text =
                                        "Номер для входа изменён: ${formatPhone(effectivePhone)}. " +
                                            "Пароль прежний$freed",
                                    phone = effectivePhone,
                                ),
                        )
                }.onFailure { e ->
                    _state.update {
                        it.copy(busy = false, error = e.userMessage())
                    }
                }
        }
    }
}

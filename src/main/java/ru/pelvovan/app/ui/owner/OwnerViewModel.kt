/*
 * Keeps the owner's staff screen state in one OwnerState flow and turns user actions into
 * ApiService calls. refresh loads the owner board and then the coach list. Each changing action
 * starts a coroutine, writes either a notice or an error into the state, and on success calls
 * refresh so the lists match the server again. Grant and revoke share the roleBusy flag, so only
 * one role change runs at a time. clearMessage empties notice and error once the UI has shown
 * them.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.phoneComplete
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EditStaffRequest
import ru.pelvovan.app.data.remote.NewStaffRequest
import ru.pelvovan.app.data.remote.StaffMember
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.data.remote.ownerBoard
import ru.pelvovan.app.data.remote.revokeUserRole
import ru.pelvovan.app.data.remote.setCoachMark
import ru.pelvovan.app.data.remote.staffCoaches

class OwnerViewModel(private val api: ApiService) : ViewModel() {

    /**
     * All writes go through update, so coroutines finishing in any order each apply their change
     * to the latest state value.
     */
    private val _state = MutableStateFlow(OwnerState())
    val state: StateFlow<OwnerState> = _state.asStateFlow()

    /**
     * The first load starts as soon as the model is created.
     */
    init { refresh() }

    fun refresh() {
        // The loading flag is set and the old error cleared before the coroutine starts. The
        // existing lists stay visible until the new board arrives.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Both requests run one after another in one coroutine. The coach request runs even
            // when the board request failed.
            runCatching { api.ownerBoard() }
                .onSuccess { board ->
                    _state.update { it.copy(loading = false, summary = board.summary,
                        staff = board.staff, lanes = board.lanes, groups = board.groups) }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
            // Ошибку справочника тренеров не показываем: поле просто останется прежним.
            runCatching { api.staffCoaches() }
                .onSuccess { response -> _state.update { it.copy(coaches = response.items) } }
        }
    }

    /** Задать шифр для члена персонала. */
    fun setCoachMark(member: StaffMember, mark: String) {
        viewModelScope.launch {
            // The mark is trimmed before sending.
            runCatching { api.setCoachMark(member.id, mark.trim()) }
                .onSuccess { resp ->
                    val note = resp.own?.let { "Шифр в расписании: $it" }
                        ?: "Шифр считается сам: ${resp.mark ?: "—"}"
                    // The notice prefers resp.own. The computed resp.mark is shown only when own
                    // is null, and a dash is shown when mark is also null.
                    _state.update { it.copy(notice = note) }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Создать сотрудника с выбранными ролями. Пустые и повторные роли
     * отбрасываются; первая из оставшихся становится основной.
     */
    fun addStaff(roles: List<String>, last: String, first: String, middle: String, phone: String) {
        // For example, roles ["coach", "", "admin", "coach"] become ["coach", "admin"], and
        // "coach" becomes the primary role. If nothing remains, the next line returns with no
        // request and no message.
        val uniqueRoles = roles.filter { it.isNotBlank() }.distinct()
        val primary = uniqueRoles.firstOrNull() ?: return
        viewModelScope.launch {
            runCatching {
                // The phone goes through phoneForServer without the phoneComplete check that
                // editStaff uses. A blank middle name is sent as null.
                api.addStaff(NewStaffRequest(
                    phone = phoneForServer(phone), lastName = last.trim(),
                    firstName = first.trim(), middleName = middle.trim().ifBlank { null },
                    role = primary, roles = uniqueRoles,
                ))
            }
                .onSuccess {
                    // The name in the notice is built from the trimmed last and first names with
                    // blanks skipped. A last name of " Smith " and a blank first name give
                    // "Smith".
                    val shown = listOf(last, first).map { it.trim() }
                        .filter { it.isNotBlank() }.joinToString(" ")
                    _state.update { it.copy(notice = "$shown добавлен. Пароль по умолчанию — попросите сменить при первом входе.") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun editStaff(id: String, last: String, first: String, middle: String, phone: String) {
        viewModelScope.launch {
            runCatching {
                // An incomplete phone and blank last or first names are sent as null. The middle
                // name is always sent trimmed, even when it is empty.
                api.editStaff(id, EditStaffRequest(
                    phone = if (phoneComplete(phone)) phoneForServer(phone) else null,
                    lastName = last.trim().ifBlank { null },
                    firstName = first.trim().ifBlank { null },
                    middleName = middle.trim(),
                ))
            }
                .onSuccess { _state.update { it.copy(notice = "Изменения сохранены") }; refresh() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun grantRole(member: StaffMember, role: String) {
        if (_state.value.roleBusy) return // пока идёт смена роли, второй запрос не шлём
        // The flag is set before the launch, so a second tap sees it at once. Both outcomes reset
        // it to false.
        _state.update { it.copy(roleBusy = true) }
        viewModelScope.launch {
            runCatching { api.addUserRole(member.id, role) }
                .onSuccess {
                    // The role's display title is lowercased for use inside the notice text.
                    val title = ownerRoleTitle(role).lowercase()
                    _state.update { it.copy(roleBusy = false,
                        notice = "${member.name}: роль «$title» выдана") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(roleBusy = false, error = e.userMessage()) } }
        }
    }

    fun revokeRole(member: StaffMember, role: String) {
        // The guard uses the same flag as grantRole, so a revoke is also refused while a grant is
        // running.
        if (_state.value.roleBusy) return
        _state.update { it.copy(roleBusy = true) }
        viewModelScope.launch {
            runCatching { api.revokeUserRole(member.id, role) }
                .onSuccess {
                    val title = ownerRoleTitle(role).lowercase()
                    _state.update { it.copy(roleBusy = false,
                        notice = "${member.name}: роль «$title» снята") }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(roleBusy = false, error = e.userMessage()) } }
        }
    }

    fun removeStaff(member: StaffMember) {
        viewModelScope.launch {
            runCatching { api.removeStaff(member.id) }
                .onSuccess { response ->
                    if (!response.ok && response.reason == "has_groups") {
                        _state.update { it.copy(error = "Сначала передайте группы другому тренеру: " +
                            response.groups.joinToString(", ") { group -> group.name }) }
                    } else if (!response.ok) {
                        _state.update { it.copy(error = "Не удалось убрать ${member.name} из персонала") }
                    } else {
                        _state.update { it.copy(notice = "${member.name} убран из персонала") }
                        refresh()
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Clears both messages at once, whichever one was shown.
     */
    fun clearMessage() = _state.update { it.copy(notice = null, error = null) }

}

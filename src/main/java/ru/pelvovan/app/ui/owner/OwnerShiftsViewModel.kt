/*
 * Keeps the owner's shifts board in one StateFlow: it loads the staff-board list from the API and
 * lets the owner call a coach or save a coach's per-session and per-attendee rate. Only refresh
 * toggles loading and replaces items. Call and setRate set only message or error, and these stay
 * until clearMessage. A successful rate save reloads the board.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.CoachRateRequest
import ru.pelvovan.app.data.remote.StaffBoardMember
import ru.pelvovan.app.data.remote.callCoach
import ru.pelvovan.app.data.remote.setCoachRate
import ru.pelvovan.app.data.remote.staffBoard
import ru.pelvovan.app.data.remote.userMessage

// Борда «Смены»: сводка staff-board
// и действия — вызвать тренера и зафиксировать ставку.
class OwnerShiftsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(OwnerShiftsState())
    val state: StateFlow<OwnerShiftsState> = _state.asStateFlow()

    init {
        // Loading starts at construction, so the first collector already sees loading = true
        // without any UI call.
        refresh()
    }

    fun refresh() {
        // Set before launching so the UI shows loading at once; any old error is dropped but a
        // pending message is kept.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.staffBoard().items }
                .onSuccess { items -> _state.update { it.copy(loading = false, items = items) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    fun call(member: StaffBoardMember, text: String) {
        viewModelScope.launch {
            // Surrounding whitespace is trimmed from the text; an empty text is still sent.
            runCatching { api.callCoach(member.coachId, text.trim()) }
                .onSuccess {
                    _state.update { it.copy(message = "${member.name}: вызов отправлен") }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun setRate(member: StaffBoardMember, perSession: Double, perAttendee: Double) {
        viewModelScope.launch {
            runCatching { api.setCoachRate(member.coachId, CoachRateRequest(perSession, perAttendee)) }
                .onSuccess {
                    _state.update { it.copy(message = "${member.name}: ставка сохранена") }
                    // Reload so the board shows the new rate; refresh clears error but keeps the
                    // success message set just above.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun clearMessage() {
        // Clears both banners at once; items and loading are left as they are.
        _state.update { it.copy(message = null, error = null) }
    }
}

package ru.pelvovan.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.poolSchedule
import ru.pelvovan.app.data.remote.userMessage

/**
 * Правка расписания одной группы: добавить и сдвинуть слот. Состояние живёт в [ViewModel];
 * экран подписан на [state].
 *
 * После каждой успешной правки ViewModel заново читает группы, открывает изменённую в
 * [AdminViewModel] и просит его перечитать данные.
 */
class GroupSlotsViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(SlotEditState())
    val state: StateFlow<SlotEditState> = _state.asStateFlow()

    /** Один раз подгрузить число дорожек пула (в пределах 1–8). */
    fun loadLanes() {
        // Only a successful load sets lanesLoaded, so a failed fetch lets the next call try again.
        if (_state.value.lanesLoaded) return
        viewModelScope.launch {
            // On failure, lanes keeps its default and no error is shown.
            val lanes = runCatching { api.poolSchedule().lanes }.getOrNull() ?: return@launch
            // Clamps the server value into range, e.g. 12 becomes 8 and 0 becomes 1.
            _state.update { it.copy(lanes = lanes.coerceIn(1, 8), lanesLoaded = true) }
        }
    }

    /** Сохранить новый постоянный слот. */
    fun addSlot(
        groupId: String,
        weekday: Int,
        time: String,
        lane: Int?,
        durationMin: Int,
        kind: String?,
        admin: AdminViewModel,
    ) = edit(groupId, admin) {
        val response = api.addSlot(
            groupId,
            SlotRequest(weekday = weekday, startTime = time, durationMin = durationMin, lane = lane, kind = kind),
        )
        "Тренировка добавлена, создана в календаре: ${response.sessionsCreated}"
    }

    /** Сохранить сдвиг постоянного слота; ответ говорит и о том, сколько человек предупреждено. */
    fun moveSlot(
        groupId: String,
        slotId: String,
        weekday: Int,
        time: String,
        lane: Int?,
        durationMin: Int,
        kind: String?,
        admin: AdminViewModel,
    ) = edit(groupId, admin) {
        // The request carries only slotId; groupId is used only to reopen the group afterwards.
        val response = api.moveSlot(
            slotId,
            SlotRequest(weekday = weekday, startTime = time, durationMin = durationMin, lane = lane, kind = kind),
        )
        // With zero notified, the message leaves out the count.
        if (response.notified > 0)
            "Время изменено, предупреждено ${plural(response.notified, "человек", "человека", "человек")}"
        else "Время изменено"
    }

    /** Сбросить сообщение и ошибку. */
    fun clearMessage() {
        _state.update { it.copy(message = null, error = null) }
    }

    /**
     * Запустить одну правку расписания группы. [block] отдаёт текст подтверждения при успехе (или
     * бросает, и тогда [userMessage] даёт текст ошибки). По успеху заново читаем группы, открываем
     * нужную через [AdminViewModel.openGroup] и просим [admin] перечитать данные.
     */
    private fun edit(groupId: String, admin: AdminViewModel, block: suspend () -> String) {
        viewModelScope.launch {
            runCatching { block() }.onSuccess { confirm ->
                _state.update { it.copy(message = confirm, error = null) }
                // If the group list fails to load or no longer has groupId, the group is not
                // reopened, but the confirmation stays and refresh still runs.
                runCatching { api.groups().items.find { it.id == groupId } }.getOrNull()
                    ?.let { admin.openGroup(it) }
                admin.refresh()
            }.onFailure { e -> _state.update { it.copy(message = null, error = e.userMessage()) } }
        }
    }
}

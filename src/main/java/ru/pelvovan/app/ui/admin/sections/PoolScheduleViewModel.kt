/*
 * Holds the admin pool schedule screen's state in one StateFlow and loads the board of schedule
 * items, lanes, groups and coaches from the API on creation and on request. Group placement, slot
 * removal and coach assignment all go through a shared helper that stores a status message and
 * then reloads the whole board. The schedule PDF is downloaded into a viewed-file entry that the
 * screen opens and closes. Failed calls become a user-facing error in the same state.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.EditGroupRequest
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.addSlotInCell
import ru.pelvovan.app.data.remote.poolBoard
import ru.pelvovan.app.data.remote.poolSchedulePdf
import ru.pelvovan.app.data.remote.userMessage

class PoolScheduleViewModel(
    private val api: ApiService,
) : ViewModel() {

    /**
     * Every change goes through update, so parallel coroutines do not overwrite each other's
     * fields.
     */
    private val _state = MutableStateFlow(PoolScheduleState())
    val state: StateFlow<PoolScheduleState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The old error is cleared here so it does not stay on screen while the board reloads.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.poolBoard() }
                .onSuccess { board ->
                    _state.update {
                        // The lane count is clamped to the range 1..8, so 0 becomes 1 and 12
                        // becomes 8.
                        it.copy(
                            loaded = true,
                            items = board.schedule.items,
                            lanes = board.schedule.lanes.coerceIn(1, 8),
                            groups = board.groups,
                            coaches = board.coaches,
                            groupsFailed = board.groupsFailed,
                            coachesFailed = board.coachesFailed,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
            // This runs after both success and failure, so the loading flag is cleared either way.
            _state.update { it.copy(loading = false) }
        }
    }

    /**
     * Only changes which day is shown and sends no request.
     */
    fun showWeekday(weekday: Int) = _state.update { it.copy(weekday = weekday) }

    /** Поставить группу в ячейку; share — на дорожку, где уже сидит другая группа. */
    fun putGroup(groupId: String, weekday: Int, startTime: String, lane: Int, share: Boolean = false) =
        change {
            // When not sharing, share is sent as null rather than false.
            val r = api.addSlotInCell(
                groupId,
                SlotRequest(
                    weekday = weekday,
                    startTime = startTime,
                    lane = lane,
                    share = if (share) true else null,
                ),
            )
            val cal = "Тренировок в календаре: ${r.sessionsCreated}"
            // Share is checked first, so a shared placement never reports a lane change. If the
            // server moved the group, for example from lane 2 to lane 3, the message names both
            // lanes.
            when {
                share -> "Поставлено на дорожку $lane вместе с другой группой. $cal"
                r.laneChanged -> "Дорожка $lane занята — поставили на ${r.lane}. $cal"
                else -> "Поставлено. $cal"
            }
        }

    fun removeSlot(slotId: String) = change {
        val r = api.removeSlot(slotId)
        // A notified count above zero picks the message that reports how many people were warned.
        if (r.notified > 0) "Тренировка убрана, предупреждено ${r.notified}"
        else "Тренировка убрана из расписания"
    }

    fun assignCoach(groupId: String, coachId: String) = change {
        api.editGroup(groupId, EditGroupRequest(coachId = coachId))
        "Тренер назначен — тренировки переписаны на него"
    }

    /**
     * The block returns the status text. On success that text is stored and the board is reloaded.
     * On failure only the error is set and nothing is reloaded.
     */
    private fun change(block: suspend () -> String) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { message ->
                    _state.update { it.copy(message = message) }
                    load()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun openPdf() {
        _state.update {
            // The entry is created with loading set before the request starts, so the viewer can
            // show progress.
            it.copy(pdf = ViewedFile("pool-schedule", "Расписание чаши", loading = true))
        }
        viewModelScope.launch {
            runCatching { api.poolSchedulePdf() }
                .onSuccess { bytes ->
                    _state.update {
                        // If the viewer was closed before the download finished, pdf is null and
                        // the bytes are dropped. A failure also removes the entry.
                        it.copy(pdf = it.pdf?.copy(loading = false, bytes = bytes, mime = "application/pdf"))
                    }
                }
                .onFailure { e -> _state.update { it.copy(pdf = null, error = e.userMessage()) } }
        }
    }

    fun closePdf() = _state.update { it.copy(pdf = null) }

    /**
     * Clears both the status message and the error together.
     */
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }
}

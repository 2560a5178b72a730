/*
 * Backs an admin screen that lists the sessions of one selected day and shows a detail card for
 * one chosen session, all kept in a single SessionsState flow. Day navigation resets the list and
 * card, then calls load, which numbers each list request so only the newest reply for the current
 * date is applied. open fetches a card and records its id in sessionRequested. Write actions read
 * the session id from the shown card, call the API, post a message or error, and refresh the card
 * through reopen only while that same session is still selected. Cancel, restore and move also
 * reload the day list.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.CancelRequest
import ru.pelvovan.app.data.remote.CommentRequest
import ru.pelvovan.app.data.remote.GiveAwardRequest
import ru.pelvovan.app.data.remote.MarkRequest
import ru.pelvovan.app.data.remote.TextRequest
import ru.pelvovan.app.data.remote.laneNote
import ru.pelvovan.app.data.remote.moveSession
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.data.remote.restoreSession
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.coach.awardRemovalError
import ru.pelvovan.app.ui.coach.awardRemovalRefusal
import ru.pelvovan.app.ui.coach.awardsNote
import ru.pelvovan.app.ui.coach.commentError

class SessionsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(SessionsState())
    val state: StateFlow<SessionsState> = _state.asStateFlow()
    /**
     * Id of the card being fetched or shown, or null when none is open; it is checked after each
     * card fetch so a late reply for an earlier session is dropped.
     */
    private var sessionRequested: String? = null

    // Номер последнего запроса списка: ответ на устаревший запрос отбрасывается.
    private var sessionsRequest = 0

    /**
     * Coroutines started in viewModelScope are cancelled when the ViewModel is cleared, so replies
     * arriving after that are never applied.
     */
    init { load() }

    fun load() {
        // The counter and date are captured before launching; e.g. day A gets request 3, the user
        // switches to day B and gets 4, and A's late reply fails the check and is discarded.
        val request = ++sessionsRequest
        val date = _state.value.date
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch { loadSessions(request, date) }
    }

    private suspend fun loadSessions(request: Int, date: String) {
        runCatching {
            // The same date is passed as both bounds, so the list covers a single day.
            api.sessions(date, date, 1).items
        }.onSuccess { sessions ->
            if (request != sessionsRequest || date != _state.value.date) return
            // revision grows by one on every applied success, so two loads returning equal lists
            // still yield distinct states.
            _state.update { it.copy(loading = false, loaded = true, sessions = sessions, revision = it.revision + 1) }
        }.onFailure { failure ->
            if (request != sessionsRequest || date != _state.value.date) return
            // sessions and loaded keep their previous values, so an earlier list stays alongside
            // the error.
            _state.update { it.copy(loading = false, error = failure.userMessage()) }
        }
    }

    fun showDay(date: String) {
        // Blank input or the day already shown is ignored, so repeating the current day neither
        // clears the list nor refetches.
        if (date.isBlank() || date == _state.value.date) return
        // Clearing this makes any in-flight card reply be dropped, matching the details reset
        // below.
        sessionRequested = null
        _state.update {
            it.copy(
                date = date,
                loading = false,
                sessions = emptyList(),
                details = null,
                detailsLoading = false,
            )
        }
        load()
    }

    fun shiftDay(delta: Int) {
        // The computed date goes through showDay, so a result equal to the current date does
        // nothing.
        showDay(shiftDays(_state.value.date, delta))
    }

    fun openDay(date: String) {
        if (date.isBlank()) return
        sessionRequested = null
        // Unlike showDay, reopening the current day is not ignored: it closes the card and still
        // reloads the list.
        if (_state.value.date == date) {
            _state.update { it.copy(details = null, detailsLoading = false) }
        } else {
            _state.update {
                it.copy(
                    date = date,
                    loading = false,
                    sessions = emptyList(),
                    details = null,
                    detailsLoading = false,
                )
            }
        }
        // Runs in both branches, so the list is refetched even when the date did not change.
        load()
    }

    /** Карточка занятия; ответ на устаревший запрос отбрасывается. */
    fun open(id: String) {
        // Set before launching, so any later open, close or day change supersedes this request.
        sessionRequested = id
        // Previous details stay in state while the new card loads.
        _state.update { it.copy(detailsLoading = true) }
        viewModelScope.launch {
            val result = runCatching { api.session(id) }
            // When another session was opened or the card closed meanwhile, both the result and
            // the detailsLoading reset are skipped, leaving that flag to the newer request.
            if (sessionRequested != id) return@launch
            result.onSuccess {
                _state.update { current -> current.copy(details = it) }
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.userMessage()) }
            }
            _state.update { current -> current.copy(detailsLoading = false) }
        }
    }

    /** Обновить карточку только для того же выбранного занятия после write-запроса. */
    private fun reopen(id: String) { if (sessionRequested == id) open(id) }

    fun close() {
        sessionRequested = null
        _state.update { it.copy(details = null, detailsLoading = false) }
    }

    /** status="booked" снимает отметку. */
    fun mark(athleteId: String, status: String, lateMinutes: Int? = null) {
        // With no card shown the call is silently ignored; every write action below takes its id
        // the same way.
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching {
                api.mark(id, MarkRequest(athleteId = athleteId, status = status, lateMinutes = lateMinutes))
            }.onSuccess { response ->
                val notes = listOfNotNull(
                    "У ребёнка нет действующего абонемента.".takeIf { response.noSubscription },
                    awardsNote(response),
                )
                // A plain successful mark posts no message and only refreshes the card; notes are
                // prefixed with the unmark or mark text depending on whether status is "booked".
                if (notes.isNotEmpty()) {
                    val base = if (status == "booked") "Отметка снята." else "Отмечено."
                    _state.update { current -> current.copy(message = base + " " + notes.joinToString(" ")) }
                }
                // Refreshes only if the user is still on this session.
                reopen(id)
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.userMessage()) }
            }
        }
    }

    /**
     * Сохраняет комментарий администратора к ученику на занятии; сервер
     * сообщает, уведомлён ли родитель.
     */
    fun saveComment(athleteId: String, text: String) {
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching {
                // Text is trimmed first, so whitespace-only input is sent as an empty string.
                api.comment(id, CommentRequest(athleteId = athleteId, text = text.trim()))
            }.onSuccess { response ->
                val message = when {
                    response.notified -> "Комментарий сохранён — родитель получит уведомление"
                    response.comment == null -> "Комментарий удалён"
                    else -> "Комментарий сохранён"
                }
                _state.update { it.copy(message = message) }
                reopen(id)
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.commentError()) }
            }
        }
    }

    /**
     * Админ выдаёт грамоту/награду в контексте занятия.
     */
    fun giveAward(
        athleteId: String,
        kind: String,
        reason: String? = null,
        tier: String? = null,
        note: String? = null,
    ) {
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // A blank or whitespace-only note becomes null; reason and tier are sent unchanged.
            val trimmedNote = note?.trim()?.takeIf(String::isNotBlank)
            runCatching {
                // Arguments are positional, so their order must match GiveAwardRequest: athlete,
                // session id, kind, reason, tier, note.
                api.giveAward(GiveAwardRequest(athleteId, id, kind, reason, tier, trimmedNote))
            }.onSuccess {
                _state.update { current -> current.copy(message = "Награда выдана") }
                reopen(id)
            }.onFailure { failure -> _state.update { it.copy(error = failure.userMessage()) } }
        }
    }

    /** Снимает выданную на занятии награду. */
    fun removeAward(award: AwardGiven) {
        val id = _state.value.details?.session?.id ?: return
        // A local refusal from awardRemovalRefusal becomes the error and no request is made.
        awardRemovalRefusal(award)?.let { refusal ->
            _state.update { it.copy(error = refusal) }
            return
        }
        // Without an award id there is nothing to address on the server, so an error is posted and
        // nothing is sent.
        val awardId = award.id ?: run {
            _state.update {
                it.copy(
                    error = "Этот сервер ещё не умеет снимать награды — награда осталась.",
                )
            }
            return
        }
        viewModelScope.launch {
            runCatching { api.removeAward(awardId) }.onSuccess {
                _state.update { current -> current.copy(message = "Награда снята") }
                reopen(id)
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.awardRemovalError()) }
            }
        }
    }

    fun announce(text: String) {
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching {
                api.announce(id, TextRequest(text))
            }.onSuccess {
                // Announcing changes neither the card nor the list, so nothing is reloaded.
                _state.update { current -> current.copy(message = "Объявление ушло родителям группы") }
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.userMessage()) }
            }
        }
    }

    fun cancel(reason: String) {
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching {
                api.cancelSession(id, CancelRequest(reason))
            }.onSuccess {
                _state.update { it.copy(message = "Тренировка отменена, родители уведомлены") }
                // Both the card and the day list are refreshed after cancelling.
                reopen(id)
                load()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.userMessage()) }
            }
        }
    }

    /**
     * Обратная операция к [cancel]: возвращает занятие в расписание.
     */
    fun restore() {
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            runCatching {
                api.restoreSession(id)
            }.onSuccess { restore ->
                val message = if (restore.restored > 0) {
                    "Тренировка вернулась в расписание, записей восстановлено: " +
                        restore.restored
                } else {
                    "Тренировка вернулась в расписание"
                }
                _state.update { it.copy(message = message) }
                reopen(id)
                load()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.userMessage()) }
            }
        }
    }

    /**
     * Переносит занятие на новые дату и время.
     */
    fun move(date: String, time: String, reason: String) {
        val id = _state.value.details?.session?.id ?: return
        // poolInstant yielding null means the date and time were not parsed; the error is shown
        // and no request is made.
        val newStartsAt = poolInstant(date, time) ?: run {
            _state.update {
                it.copy(error = "Не разобрали дату и время переноса")
            }
            return
        }
        viewModelScope.launch {
            runCatching {
                api.moveSession(id, newStartsAt, reason)
            }.onSuccess { move ->
                val message = if (move.notified > 0) {
                    "Тренировка перенесена, уведомлено " +
                        plural(
                            move.notified,
                            "человек",
                            "человека",
                            "человек",
                        )
                } else {
                    "Тренировка перенесена"
                }
                // An optional lane note is appended after ". " when laneNote returns one.
                val withLaneNote = move.laneNote()
                _state.update {
                    it.copy(
                        message = if (withLaneNote != null) "$message. $withLaneNote" else message,
                    )
                }
                // The card is closed rather than refreshed, and only if it still shows this
                // session; close also clears sessionRequested so pending card replies are dropped.
                if (sessionRequested == id) close()
                // Reloads the list for the currently shown date, not the date the session moved
                // to.
                load()
            }.onFailure { failure ->
                _state.update { it.copy(error = failure.userMessage()) }
            }
        }
    }

    /**
     * Message and error are cleared together; one cannot be dismissed alone.
     */
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }
}

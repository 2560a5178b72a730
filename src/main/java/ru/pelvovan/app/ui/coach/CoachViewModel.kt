/*
 * Drives every coach screen from one immutable CoachState, published through a StateFlow, which
 * covers the inbox, the schedule, the attendance sheet, groups, the journal, absences, media posts
 * and several chats. Each public action launches a coroutine in viewModelScope, calls ApiService,
 * and folds the result into the state with update, keeping the previous value on most failures. A
 * coroutine checks a request counter before writing its reply; if a newer load has started, the
 * reply is dropped. Sheet, chat and media replies are checked against what is open at that moment
 * instead. Marks go through MarkQueue, whose flows are mirrored into the state from init, and
 * ShiftCache supplies the shift and rosters when the network is unreachable.
 */
package ru.pelvovan.app.ui.coach

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.monthEnd
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.local.MarkOutcome
import ru.pelvovan.app.data.local.MarkQueue
import ru.pelvovan.app.data.local.ShiftCache
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.SubstitutionRequest
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.ChatCoachRow
import ru.pelvovan.app.data.remote.ChatKind
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatPeerRow
import ru.pelvovan.app.data.remote.CoachWarning
import ru.pelvovan.app.data.remote.CommentRequest
import ru.pelvovan.app.data.remote.GiveAwardRequest
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaCreateRequest
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.MoveInRequest
import ru.pelvovan.app.data.remote.PasswordResetResponse
import ru.pelvovan.app.data.remote.RemindRequest
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.SessionStore
import ru.pelvovan.app.data.remote.absenceFlags
import ru.pelvovan.app.data.remote.attendanceWarnings
import ru.pelvovan.app.data.remote.broadcast
import ru.pelvovan.app.data.remote.changeLoginPhone
import ru.pelvovan.app.data.remote.chatAck
import ru.pelvovan.app.data.remote.chatBranch
import ru.pelvovan.app.data.remote.chatCoach
import ru.pelvovan.app.data.remote.chatCoachToSupport
import ru.pelvovan.app.data.remote.chatForward
import ru.pelvovan.app.data.remote.chatPeer
import ru.pelvovan.app.data.remote.chatPeerSend
import ru.pelvovan.app.data.remote.chatPeers
import ru.pelvovan.app.data.remote.chatSend
import ru.pelvovan.app.data.remote.chatStaff
import ru.pelvovan.app.data.remote.chatStaffSend
import ru.pelvovan.app.data.remote.chatTeam
import ru.pelvovan.app.data.remote.chatTeamClear
import ru.pelvovan.app.data.remote.chatTeamSend
import ru.pelvovan.app.data.remote.createMedia
import ru.pelvovan.app.data.remote.groupPhotoConsent
import ru.pelvovan.app.data.remote.isOffline
import ru.pelvovan.app.data.remote.mediaList
import ru.pelvovan.app.data.remote.myAbsenceReports
import ru.pelvovan.app.data.remote.removeAttendanceWarnings
import ru.pelvovan.app.data.remote.reportAbsence
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.revokeMedia
import ru.pelvovan.app.data.remote.uploadMediaFile
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.TeamRoom

/** Сколько дней назад смотрим неотмеченные тренировки во «Входящих». */
private const val INBOX_DAYS_BACK = 7

/** «Что впереди» в расписании — две недели. */
private const val UPCOMING_DAYS = 14

/**
 * Тренер: входящие и расписание, ведомость (отметки — через [MarkQueue], составы — из [ShiftCache]
 * без связи), свои группы, журнал, «не ходят», отправка фото и видео, чаты.
 */
class CoachViewModel(
    private val api: ApiService,
    private val session: SessionStore,
    private val marks: MarkQueue,
    private val shifts: ShiftCache,
) : ViewModel() {
    /**
     * The only mutable copy of the screen state. Every write goes through update, which re-applies
     * the lambda if another coroutine changed the value in between, so parallel loaders do not
     * overwrite each other's fields.
     */
    private val _state = MutableStateFlow(CoachState())
    val state: StateFlow<CoachState> = _state.asStateFlow()

    // Номера последних запросов: ответ на устаревший запрос отбрасывается.
    private var inboxRequest = 0
    /**
     * Each loader increments its counter and keeps the new value. For example, two quick loadInbox
     * calls take numbers 1 and 2, and when the first reply arrives inboxRequest is already 2, so
     * that reply is ignored.
     */
    private var upcomingRequest = 0
    private var dayRequest = 0
    private var groupsRequest = 0
    private var registerRequest = 0
    private var peersRequest = 0
    /**
     * Id of the sheet the user currently wants, or null when none is open. It is set before
     * loading and compared after each await. Unlike the counters, two fetches for the same id both
     * apply their results.
     */
    private var detailsFor: String? = null

    init {
        // A null user id leaves myId at its default.
        viewModelScope.launch { session.userId()?.let { id -> _state.update { it.copy(myId = id) } } }
        // Очередь отметок живёт в контейнере; экран видит её состояние.
        viewModelScope.launch { marks.pending.collect { p -> _state.update { it.copy(pendingMarks = p) } } }
        // These collectors run for the ViewModel's whole life and are cancelled with
        // viewModelScope, so the state always reflects the queue's current pending, offline and
        // lost values.
        viewModelScope.launch { marks.offline.collect { o -> _state.update { it.copy(marksOffline = o) } } }
        viewModelScope.launch { marks.lost.collect { l -> _state.update { it.copy(lostMarks = l) } } }
        // Дошедшие при досылке отметки: открытая ведомость перечитывается.
        viewModelScope.launch {
            // Each emission is a batch of delivered pairs whose first element is the mark. Only a
            // batch that touches the currently open session triggers a re-read, and nothing is
            // re-read when no sheet is open.
            marks.delivered.collect { sent ->
                val open = _state.value.details?.session?.id ?: return@collect
                // For example, if the marks delivered belong to sessions A and B while B is open,
                // B's sheet is fetched again so the server's own statuses replace the queued ones.
                if (sent.any { (mark, _) -> mark.sessionId == open }) refreshDetails(open)
            }
        }
        // The inbox loads as soon as the ViewModel is created; the screen does not have to ask for
        // it.
        loadInbox()
    }

    /* ───── Входящие ───── */

    /** Неотмеченные тренировки за неделю, сегодняшние, передачи, предупреждения родителей, чаты. */
    fun loadInbox() {
        // The number is captured before launching, so this coroutine can later tell whether a
        // newer inbox load has superseded it.
        val request = ++inboxRequest
        // loading is cleared only at the end of the newest run, so an outdated run never hides the
        // spinner of the current one.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val day = today()
            // The window runs from INBOX_DAYS_BACK days before today up to today. Only the item
            // list of the response is used here.
            runCatching { api.sessions(shiftDays(day, -INBOX_DAYS_BACK), day).items }
                .onSuccess { list ->
                    if (request != inboxRequest) return@launch
                    // A null shiftSavedAt marks the list as live; a non-null value, set from the
                    // cache below, tells the screen that it is showing a saved shift.
                    _state.update { it.copy(sessions = list, shiftSavedAt = null) }
                    // Смена сегодня и завтра — в кэш, чтобы ведомость открывалась без связи.
                    viewModelScope.launch { runCatching { shifts.refresh() } }
                }
                .onFailure { e ->
                    if (request != inboxRequest) return@launch
                    // Без связи — последняя сохранённая смена.
                    val cached = if (e.isOffline()) shifts.shift() else null
                    // The saved shift is used only for an offline error; any other error, or a
                    // missing cache, falls through to showing the message.
                    if (cached != null) {
                        _state.update { it.copy(sessions = cached.sessions, shiftSavedAt = cached.savedAt) }
                    } else {
                        val message = e.userMessage()
                        // A blank message becomes null, so the screen never gets an empty error.
                        _state.update { it.copy(error = message.ifBlank { null }) }
                    }
                }
            // The ids come from whatever list is in state now. That is the fresh list, the cached
            // one, or, after a non-offline failure, the previous list.
            val ids = _state.value.sessions.map { it.id }.toSet()
            // A failure here is ignored and the old warnings stay.
            runCatching { api.attendanceWarnings(ids) }
                .onSuccess { w -> if (request == inboxRequest) _state.update { it.copy(warnings = w) } }
            // Substitutions and chats load one after another in this coroutine without a request
            // check. loading therefore stays true until both finish.
            fetchSubstitutions()
            fetchChats()
            if (request == inboxRequest) _state.update { it.copy(loading = false) }
        }
    }

    /** Убрать предупреждения родителей из «Входящих» (и из ленты уведомлений). */
    fun removeWarnings(warnings: List<CoachWarning>) {
        // An empty list is rejected before any server call.
        if (warnings.isEmpty()) return
        // The ids are captured first. The local list is filtered only after the server confirms,
        // so a failure leaves the warnings visible.
        val ids = warnings.map { it.id }.toSet()
        viewModelScope.launch {
            runCatching { api.removeAttendanceWarnings(warnings) }
                .onSuccess { _state.update { s -> s.copy(warnings = s.warnings.filterNot { it.id in ids }) } }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /* ───── Передачи ───── */

    fun loadSubstitutions() {
        // This public entry point runs the same fetch that loadInbox uses, in a coroutine of its
        // own.
        viewModelScope.launch { fetchSubstitutions() }
    }

    private suspend fun fetchSubstitutions() {
        // The refreshing flag brackets the request. A failure is ignored, so the previous
        // substitution list stays on screen.
        _state.update { it.copy(refreshingSubstitutions = true) }
        runCatching { api.substitutions().items }
            .onSuccess { list -> _state.update { it.copy(substitutions = list) } }
        _state.update { it.copy(refreshingSubstitutions = false) }
    }

    /**
     * accept, decline, cancel and hide all share substitutionAction and differ only in the server
     * call and the confirmation text.
     */
    fun acceptSubstitution(id: String) = substitutionAction(id, "Тренировка ваша — она в расписании") {
        api.acceptSubstitution(id)
    }

    fun declineSubstitution(id: String) = substitutionAction(id, "Вы отказались — тренер увидит ответ") {
        api.declineSubstitution(id)
    }

    fun cancelSubstitution(id: String) = substitutionAction(id, "Передача отменена") {
        api.cancelSubstitution(id)
    }

    fun hideSubstitution(id: String) = substitutionAction(id, "Передача убрана из списка") {
        api.hideSubstitution(id)
    }

    /** Кому можно отдать тренировку [sessionId]: тренеры и их занятость в это время. */
    fun loadFreeCoaches(sessionId: String) {
        // The previous list is cleared first, so coaches fetched for another session never show
        // while this one loads.
        _state.update { it.copy(freeCoaches = emptyList(), freeCoachesLoading = true) }
        viewModelScope.launch {
            runCatching { api.freeCoachesFor(sessionId).items }
                .onSuccess { free -> _state.update { it.copy(freeCoaches = free, freeCoachesLoading = false) } }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(freeCoachesLoading = false, error = m) } }
        }
    }

    /** Отдать тренировку [sessionId] тренеру [coachId]; он ответит из «Сегодня» или «Передач». */
    fun offerSubstitution(sessionId: String, coachId: String) {
        viewModelScope.launch {
            // The request names both the session and the receiving coach.
            runCatching { api.offerSubstitution(SubstitutionRequest(toCoachId = coachId, sessionId = sessionId)) }
                .onSuccess {
                    _state.update { it.copy(message = "Передача отправлена — тренер увидит её у себя") }
                    // After a successful offer the list is re-read so the new outgoing
                    // substitution appears.
                    fetchSubstitutions()
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /**
     * On success the item is removed locally at once, so it disappears before the re-read. The
     * substitution list is then fetched again, and the schedule too, because an accepted session
     * must show among upcoming ones.
     */
    private fun substitutionAction(id: String, done: String, call: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess {
                    _state.update { s -> s.copy(substitutions = s.substitutions.filterNot { it.id == id }, message = done) }
                    // Принятая тренировка встаёт в расписание.
                    fetchSubstitutions()
                    // loadUpcoming starts its own coroutine and does not hold this one.
                    loadUpcoming()
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /* ───── Расписание ───── */

    /** Две недели вперёд: тренировки, события других календарей и брони дорожек. */
    fun loadUpcoming() {
        // The counter guards against overlapping schedule loads, just as inboxRequest does for the
        // inbox.
        val request = ++upcomingRequest
        _state.update { it.copy(refreshingUpcoming = true) }
        viewModelScope.launch {
            val day = today()
            // Unlike the inbox, the whole response is kept, because the schedule also shows
            // calendar events and lane bookings.
            runCatching { api.sessions(day, shiftDays(day, UPCOMING_DAYS)) }
                .onSuccess { r ->
                    if (request != upcomingRequest) return@launch
                    _state.update {
                        it.copy(
                            upcoming = r.items,
                            upcomingCalendar = r.calendarEvents,
                            upcomingLanes = r.laneBookings,
                            refreshingUpcoming = false,
                        )
                    }
                }
                .onFailure { e ->
                    if (request != upcomingRequest) return@launch
                    val m = e.userMessage()
                    // Both branches clear refreshingUpcoming; on failure the old schedule stays
                    // and only a non-blank error is shown.
                    _state.update { it.copy(refreshingUpcoming = false, error = m.ifBlank { null }) }
                }
        }
    }

    /** Один день расписания, в том числе прошедший — чтобы дотметить ведомость. */
    fun openScheduleDay(day: String) {
        // The counter is shared with closeScheduleDay, which increments it to invalidate a day
        // still loading.
        val request = ++dayRequest
        _state.update {
            // Другой день — прежние строки не показываем.
            if (it.scheduleDay == day) it.copy(refreshingDay = true, dayFailed = false)
            else it.copy(
                scheduleDay = day, daySessions = emptyList(), dayCalendar = emptyList(), dayLanes = emptyList(),
                refreshingDay = true, dayFailed = false,
            )
        }
        viewModelScope.launch {
            // The range starts and ends on the same day.
            runCatching { api.sessions(day, day) }
                .onSuccess { r ->
                    if (request != dayRequest) return@launch
                    _state.update {
                        it.copy(
                            daySessions = r.items.filter { s -> s.date.take(10) == day },
                            dayCalendar = r.calendarEvents,
                            dayLanes = r.laneBookings,
                            refreshingDay = false,
                        )
                    }
                }
                .onFailure {
                    if (request != dayRequest) return@launch
                    // On failure the flag is set and any rows already on screen for this day stay.
                    _state.update { it.copy(refreshingDay = false, dayFailed = true) }
                }
        }
    }

    fun shiftScheduleDay(delta: Int) {
        // With no day open the shift starts from today, so delta -1 opens yesterday and delta 1
        // opens tomorrow.
        openScheduleDay(shiftDays(_state.value.scheduleDay ?: today(), delta))
    }

    /** Назад к двум неделям вперёд. */
    fun closeScheduleDay() {
        // Incrementing without loading makes any in-flight day reply fail its request check, so it
        // cannot reopen the day just closed.
        ++dayRequest
        _state.update {
            it.copy(scheduleDay = null, daySessions = emptyList(), dayCalendar = emptyList(), dayLanes = emptyList(), refreshingDay = false, dayFailed = false)
        }
        // Leaving the day view brings the two-week list up to date.
        loadUpcoming()
    }

    /* ───── Ведомость ───── */

    /** Открыть ведомость; [tab] — вкладка, поверх которой она открыта («inbox» / «schedule»). */
    fun openSession(id: String, tab: String? = null) {
        // Assigned synchronously, before any suspension, so a fetch already running for another
        // session sees the change and drops its result.
        detailsFor = id
        // Details are kept only when they belong to the same session; otherwise they become null,
        // which also lets the cached roster step below run.
        _state.update {
            it.copy(
                subScreenTab = tab ?: it.subScreenTab,
                details = it.details?.takeIf { d -> d.session.id == id },
                refreshingDetails = true,
            )
        }
        // Сохранённый состав показываем сразу, пока идёт запрос.
        viewModelScope.launch {
            // The cache is read only when nothing is shown for this session yet.
            if (_state.value.details == null) {
                shifts.roster(id)?.let { cached ->
                    _state.update {
                        // Re-checked inside update, because during the cache read the user may
                        // have opened another sheet or the server reply may already have landed.
                        if (detailsFor != id || it.details != null) it
                        else it.copy(details = cached.details, detailsSavedAt = cached.savedAt)
                    }
                }
            }
            // The server fetch runs after the cache step in the same coroutine, so its result
            // always replaces the cached roster.
            fetchDetails(id)
        }
    }

    private fun refreshDetails(id: String) {
        // Used by the delivered-marks collector, which cannot suspend on the fetch itself.
        viewModelScope.launch { fetchDetails(id) }
    }

    private suspend fun fetchDetails(id: String) {
        // The flag is raised before the check of detailsFor, so a fetch for a session that has
        // since been closed can raise it too.
        _state.update { it.copy(refreshingDetails = true) }
        runCatching { api.session(id) }
            .onSuccess { details ->
                runCatching { shifts.putRoster(details) }
                if (detailsFor != id) return
                _state.update {
                    // Queued marks are laid over the server roster, and the saved-at time is
                    // cleared because the data is live.
                    it.copy(details = withPending(details), detailsSavedAt = null, refreshingDetails = false)
                        .withCountsFrom(details)
                }
            }
            .onFailure { e ->
                if (detailsFor != id) return
                // An offline error is not shown, because the cached roster is still on screen.
                // Other errors replace the message, and a null message keeps the existing error.
                val message = if (e.isOffline()) null else e.userMessage()
                _state.update { it.copy(refreshingDetails = false, error = message ?: it.error) }
            }
    }

    /** Отметки из очереди поверх состава с сервера: пока они не дошли, сервер о них не знает. */
    private fun withPending(details: SessionDetails): SessionDetails {
        // associateBy keeps the last queued mark for each athlete in this session.
        val waiting = _state.value.pendingMarks.filter { it.sessionId == details.session.id }
            .associateBy { it.athleteId }
        // With nothing queued the server roster is returned unchanged.
        if (waiting.isEmpty()) return details
        // For example, if the server says an athlete is "booked" but the queue holds "late" with 5
        // minutes, the sheet shows late, 5 minutes, until the queue delivers.
        return details.copy(roster = details.roster.map { e ->
            waiting[e.athleteId]?.let { e.copy(status = it.status, lateMinutes = it.lateMinutes) } ?: e
        })
    }

    fun closeSession() {
        // Cleared before updating state, so any fetch still running for the old sheet drops its
        // result.
        detailsFor = null
        _state.update { it.copy(details = null, detailsSavedAt = null, subScreenTab = null, refreshingDetails = false) }
        // Closing a sheet re-reads the inbox, where the number of unmarked sessions may have
        // changed.
        loadInbox()
    }

    /**
     * Отметка ученика. Уходит через очередь: без связи ложится на телефон и досылается сама.
     * status = "booked" снимает отметку.
     */
    fun mark(entry: RosterEntry, status: String, lateMinutes: Int? = null) {
        // Without an open sheet a mark is not accepted.
        val details = _state.value.details ?: return
        val sessionId = details.session.id
        // The change is applied locally before sending, so the screen reacts at once whether or
        // not the network answers.
        val changed = details.copy(roster = details.roster.map {
            if (it.athleteId == entry.athleteId) it.copy(status = status, lateMinutes = lateMinutes) else it
        })
        // Written only if the same sheet is still open; counts are recomputed from the changed
        // roster.
        _state.update { if (it.details?.session?.id == sessionId) it.copy(details = changed).withCountsFrom(changed) else it }
        viewModelScope.launch {
            // The queue decides whether the mark was sent, refused by the server, or stored on the
            // phone for later delivery.
            when (val outcome = marks.put(sessionId, entry.athleteId, entry.fullName, status, lateMinutes)) {
                is MarkOutcome.Sent -> {
                    // Collects up to two notes: a missing subscription and whatever awardsNote
                    // returns for this response.
                    val notes = listOfNotNull(
                        "У ребёнка нет действующего абонемента.".takeIf { outcome.response.noSubscription },
                        awardsNote(outcome.response),
                    )
                    // An ordinary successful mark shows no message; a message appears only when
                    // there is something to add.
                    if (notes.isNotEmpty()) {
                        // The prefix depends on whether the mark was removed or set.
                        val base = if (status == "booked") "Отметка снята." else "Отмечено."
                        _state.update { it.copy(message = base + " " + notes.joinToString(" ")) }
                    }
                    // Re-read so the sheet shows the server's result instead of the optimistic
                    // copy.
                    if (detailsFor == sessionId) fetchDetails(sessionId)
                }
                is MarkOutcome.Refused -> {
                    _state.update { it.copy(error = outcome.why) }
                    // After a refusal the re-read restores the roster as the server holds it,
                    // undoing the local change.
                    if (detailsFor == sessionId) fetchDetails(sessionId)
                }
                // Отметка на телефоне; состав с ней сохраняем для работы без связи.
                MarkOutcome.Queued -> runCatching { shifts.putRoster(changed) }
            }
        }
    }

    /** Сообщения о потерянных отметках прочитаны. */
    fun forgetLostMarks() {
        // Clears the queue's lost list, which the init collector then mirrors into lostMarks.
        viewModelScope.launch { marks.forgetLost() }
    }

    /** Комментарий тренера к ученику на занятии; сервер сообщает, уведомлён ли родитель. */
    fun saveComment(entry: RosterEntry, text: String) {
        // The comment is tied to the sheet open when the call is made.
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // The text is trimmed before sending.
            runCatching { api.comment(id, CommentRequest(athleteId = entry.athleteId, text = text.trim())) }
                .onSuccess { response ->
                    val message = when {
                        response.notified -> "Комментарий сохранён — родитель получит уведомление"
                        response.comment == null -> "Комментарий удалён"
                        else -> "Комментарий сохранён"
                    }
                    _state.update { it.copy(message = message) }
                    if (detailsFor == id) fetchDetails(id)
                }
                .onFailure { e -> val m = e.commentError(); _state.update { it.copy(error = m) } }
        }
    }

    /** Награда ученику на занятии. */
    fun giveAward(athleteId: String, kind: String, reason: String? = null, note: String? = null) {
        // The award is tied to the sheet open when the call is made.
        val id = _state.value.details?.session?.id ?: return
        viewModelScope.launch {
            // A blank note is sent as null.
            val trimmed = note?.trim()?.takeIf(String::isNotBlank)
            // Arguments are positional; the fifth is always null here.
            runCatching { api.giveAward(GiveAwardRequest(athleteId, id, kind, reason, null, trimmed)) }
                .onSuccess {
                    // The kind "cloud" gets its own confirmation text; every other kind is
                    // reported as an award.
                    _state.update { it.copy(message = if (kind == "cloud") "Замечание отправлено родителю" else "Награда выдана") }
                    if (detailsFor == id) fetchDetails(id)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /** Снять выданную на занятии награду. */
    fun removeAward(award: AwardGiven) {
        val id = _state.value.details?.session?.id ?: return
        // If a refusal text is returned, it is shown and nothing is sent.
        awardRemovalRefusal(award)?.let { refusal ->
            _state.update { it.copy(error = refusal) }
            return
        }
        // An award with no id cannot be addressed on the server, so the user is told it stays.
        val awardId = award.id ?: run {
            _state.update { it.copy(error = "Этот сервер ещё не умеет снимать награды — награда осталась.") }
            return
        }
        viewModelScope.launch {
            runCatching { api.removeAward(awardId) }
                .onSuccess {
                    _state.update { it.copy(message = "Награда снята") }
                    if (detailsFor == id) fetchDetails(id)
                }
                .onFailure { e -> val m = e.awardRemovalError(); _state.update { it.copy(error = m) } }
        }
    }

    /**
     * Clears both the confirmation and the error at once.
     */
    fun clearMessage() = _state.update { it.copy(message = null, error = null) }

    /* ───── Мои группы ───── */

    fun loadGroups() {
        val request = ++groupsRequest
        _state.update { it.copy(refreshingGroups = true) }
        viewModelScope.launch {
            // Only the coach's own groups are requested.
            runCatching { api.groups(mine = 1).items }
                .onSuccess { groups ->
                    if (request != groupsRequest) return@launch
                    // A successful load also clears an earlier failure flag.
                    _state.update { it.copy(myGroups = groups, groupsFailed = false, refreshingGroups = false) }
                }
                .onFailure {
                    if (request != groupsRequest) return@launch
                    _state.update { it.copy(groupsFailed = true, refreshingGroups = false) }
                }
        }
    }

    /** «Повторить» после сбоя загрузки групп. */
    fun retry() = loadGroups()

    /**
     * Only the flag changes; loaded groups and members stay for the next visit.
     */
    fun closeMyGroups() = _state.update { it.copy(myGroupsOpen = false) }

    /** Состав группы; без [refresh] уже загруженный состав повторно не грузится. */
    fun loadMembers(groupId: String, refresh: Boolean = false) {
        val current = _state.value
        // A request already running for this group is never duplicated, even with refresh.
        if (groupId in current.membersLoading) return
        // Loaded members are reused unless refresh is set. For example, moveChild passes refresh
        // to re-read both groups.
        if (!refresh && current.groupMembers.containsKey(groupId)) return
        // The group is marked as loading and any earlier failure for it is cleared before the
        // request.
        _state.update { it.copy(membersLoading = it.membersLoading + groupId, membersFailed = it.membersFailed - groupId) }
        viewModelScope.launch {
            runCatching { api.groupMembers(groupId) }
                .onSuccess { r ->
                    _state.update {
                        it.copy(
                            groupMembers = it.groupMembers + (groupId to r.items),
                            payMonth = r.payMonth ?: it.payMonth,
                            membersLoading = it.membersLoading - groupId,
                        )
                    }
                }
                .onFailure {
                    // Failure removes the loading mark and records the group as failed; members
                    // loaded earlier stay.
                    _state.update { it.copy(membersLoading = it.membersLoading - groupId, membersFailed = it.membersFailed + groupId) }
                }
        }
    }

    fun setCapacity(groupId: String, capacity: Int) {
        viewModelScope.launch {
            // The group row takes the capacity and enrolment that the server returns, not the
            // value passed in.
            runCatching { api.setGroupCapacity(groupId, capacity) }
                .onSuccess { r ->
                    _state.update { s ->
                        s.copy(
                            myGroups = s.myGroups.map { if (it.id == groupId) it.copy(capacity = r.capacity, enrolled = r.enrolled) else it },
                            message = "Наполняемость: ${r.capacity}",
                        )
                    }
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /** Сообщение родителям всех записанных в группу детей. */
    fun messageGroup(groupId: String, text: String) {
        // Blank text is ignored.
        if (text.isBlank()) return
        viewModelScope.launch {
            runCatching {
                // Members already loaded are reused; otherwise they are fetched inside the same
                // runCatching, so a fetch failure is reported like a send failure.
                val ids = (_state.value.groupMembers[groupId] ?: api.groupMembers(groupId).items).map { it.id }
                api.broadcast(ids, text.trim())
            }
                .onSuccess { r -> _state.update { it.copy(message = "Отправлено: ${r.sent}") } }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /** Напомнить родителям об оплате и/или справке; запросы — порциями по [REMIND_CHUNK]. */
    fun remindParents(kinds: List<String>, athleteIds: List<String>) {
        // Only one reminder run at a time; a second call while one is running is ignored.
        if (_state.value.reminding) return
        _state.update { it.copy(reminding = true) }
        viewModelScope.launch {
            // Each entry pairs a kind with its summed counts; only kinds whose every chunk
            // succeeded are added.
            val tallies = mutableListOf<Pair<String, RemindTally>>()
            var failure: String? = null
            for (kind in kinds) {
                // chunked splits the ids into lists of at most REMIND_CHUNK, the last one shorter.
                // One failed request fails the whole kind, and requests already sent for that kind
                // are not counted.
                val result = runCatching { athleteIds.chunked(REMIND_CHUNK).map { api.remind(RemindRequest(kind, it)) } }
                val parts = result.getOrNull()
                // The first failing kind stops the loop, so later kinds are not attempted.
                if (parts == null) {
                    failure = result.exceptionOrNull()?.userMessage()
                    break
                }
                // Counts from all chunks are summed, separately for sent and alreadyToday.
                tallies += kind to RemindTally(parts.sumOf { it.sent }, parts.sumOf { it.alreadyToday })
            }
            val day = today()
            // A key is recorded for every athlete under every completed kind, stamped with today's
            // date.
            val keys = tallies.flatMap { (kind, _) -> athleteIds.map { remindKey(day, kind, it) } }
            // The second argument is true when more than one athlete was reminded.
            val summary = remindSummary(tallies, athleteIds.size > 1)
            _state.update {
                it.copy(
                    reminding = false,
                    reminded = it.reminded + keys,
                    message = summary.ifBlank { null } ?: it.message,
                    error = failure?.let { f -> if (summary.isNotBlank()) "$summary. Не отправлено: $f" else f },
                )
            }
        }
    }

    /** Группы, в которые можно перевести ребёнка [birthYear] года (поле fits — по возрасту). */
    suspend fun moveTargets(birthYear: Int?): Result<List<Group>> =
        runCatching { api.groups(mine = 1, year = birthYear).items }

    /** Перевести ребёнка в другую свою группу. */
    suspend fun moveChild(member: GroupMember, from: Group, target: Group, ignoreAge: Boolean): MoveOutcome {
        val result = runCatching {
            // ignoreAge.takeIf { it } sends null instead of false, so the flag is present only
            // when set.
            api.moveIn(target.id, MoveInRequest(member.id, from.id, ignoreAge.takeIf { it }))
        }
        // A failure returns early with an outcome built from the error text, and state is not
        // touched.
        val moved = result.getOrElse { e -> return moveOutcome(e.userMessage()) }
        // The group name returned by the server is preferred over the target's.
        _state.update { it.copy(message = movedWords(member.fullName, moved.group ?: target.name, moved.notified)) }
        // Groups, and both groups' members, are re-read, because sizes and membership changed on
        // both sides.
        loadGroups()
        loadMembers(from.id, refresh = true)
        loadMembers(target.id, refresh = true)
        return MoveOutcome.Done
    }

    /** Временный пароль родителю. */
    suspend fun resetParentPassword(user: String): Result<PasswordResetResponse> =
        runCatching { api.resetUserPassword(user) }

    /** Новый номер для входа родителя; пароль прежний. */
    suspend fun changeParentPhone(user: String, phone: String): Result<Unit> =
        runCatching { api.changeLoginPhone(user, phone) }.map { }

    /* ───── Журнал ───── */

    fun openJournal(groupId: String) {
        // journalTab records the tab under which the journal was opened; the register is kept only
        // if it is for the same group.
        _state.update { it.copy(journalGroupId = groupId, journalTab = it.subScreenTab, register = it.register?.takeIf { r -> r.group.id == groupId }) }
        loadJournal(groupId)
    }

    fun closeJournal() = _state.update { it.copy(journalGroupId = null, journalTab = null) }

    /** Журнал группы за выбранный месяц; без группы — первая своя группа. */
    fun loadJournal(groupId: String?) {
        // Each load takes a new number, so switching groups or months quickly keeps only the
        // newest result.
        val request = ++registerRequest
        _state.update { it.copy(refreshingRegister = true, registerFailed = false) }
        viewModelScope.launch {
            // The group falls back from the argument to the open journal group, then to the first
            // own group.
            val id = groupId ?: _state.value.journalGroupId ?: run {
                if (_state.value.myGroups.isEmpty()) {
                    // Groups are fetched here only when none are loaded; a failure leaves the list
                    // empty, so the id is null.
                    runCatching { api.groups(mine = 1).items }.onSuccess { g -> _state.update { it.copy(myGroups = g) } }
                }
                _state.value.myGroups.firstOrNull()?.id
            }
            // With no group to show, the spinner is cleared (if this is still the newest load) and
            // nothing is requested.
            if (id == null) {
                if (request == registerRequest) _state.update { it.copy(refreshingRegister = false) }
                return@launch
            }
            // A journal opened by id before the groups list was loaded still gets the list for
            // choosing another group.
            if (_state.value.myGroups.isEmpty()) loadGroups()
            val month = _state.value.registerMonth
            // The range runs from day 01 of registerMonth to monthEnd of the same month.
            runCatching { api.register(id, "$month-01", monthEnd(month)) }
                .onSuccess { r ->
                    if (request != registerRequest) return@launch
                    // The resolved id is stored, so later loads without an argument stay on this
                    // group.
                    _state.update { it.copy(register = r, journalGroupId = id, refreshingRegister = false) }
                }
                .onFailure {
                    if (request != registerRequest) return@launch
                    _state.update { it.copy(registerFailed = true, refreshingRegister = false) }
                }
        }
    }

    /** Сдвиг месяца журнала; экран перечитывает журнал по смене месяца. */
    fun shiftRegisterMonth(delta: Int) = _state.update { it.copy(registerMonth = shiftMonth(it.registerMonth, delta)) }

    /* ───── Не ходят ───── */

    fun loadAbsence() {
        _state.update { it.copy(absenceLoading = true) }
        viewModelScope.launch {
            // Both requests run one after the other and fail independently.
            val flags = runCatching { api.absenceFlags() }
            val reports = runCatching { api.myAbsenceReports() }
            _state.update {
                it.copy(
                    absence = flags.getOrNull()?.items?.associateBy { f -> f.athleteId } ?: it.absence,
                    absenceReports = reports.getOrNull()?.items ?: it.absenceReports,
                    absenceFailed = flags.isFailure,
                    absenceReady = true,
                    absenceLoading = false,
                )
            }
        }
    }

    /** Сообщить администратору, что ребёнок не ходит. null — ушло, иначе текст ошибки. */
    suspend fun reportAbsence(athleteId: String, note: String): String? {
        val result = runCatching { api.reportAbsence(athleteId, note) }
        // Any failure returns its message, and state is left unchanged.
        result.exceptionOrNull()?.let { return it.userMessage() }
        // Cannot throw here, because the failure case has already returned.
        val sent = result.getOrThrow()
        _state.update {
            it.copy(message = if (sent.already) "Администратору уже сообщили — записка легла к сообщению" else "Администратор получил сообщение")
        }
        // Reloaded so the new report appears in the list.
        loadAbsence()
        return null
    }

    /* ───── Фото и видео ───── */

    /** Уже отправленное в группу. */
    fun loadMedia(groupId: String) {
        viewModelScope.launch {
            runCatching { api.mediaList(groupId = groupId) }
                .onSuccess { list ->
                    val key = MediaTarget(groupId, "").feedKey
                    // Replaces only this group's feed; a failed load leaves the feed unchanged.
                    _state.update { it.copy(mediaFeed = it.mediaFeed + (key to list.items)) }
                }
        }
    }

    /** Открыть отправку: сколько семей увидят показ и кто не дал согласия на съёмку. */
    fun openMediaSend(target: MediaTarget) {
        // The sheet starts with only the target; the consent data arrives later.
        _state.update { it.copy(mediaSend = MediaSendState(target)) }
        // Показ одному ребёнку: согласие на съёмку проверено в ведомости, сводка по группе не нужна.
        if (target.personal) return
        viewModelScope.launch {
            runCatching { api.groupPhotoConsent(target.groupId) }
                .onSuccess { c ->
                    _state.update { s ->
                        if (s.mediaSend?.target != target) s
                        else s.copy(mediaSend = MediaSendState(target, c.families, c.refusedWarning, c.unaskedWarning))
                    }
                }
                .onFailure {
                    _state.update { s ->
                        if (s.mediaSend?.target != target) s else s.copy(mediaSend = s.mediaSend.copy(consentFailed = true))
                    }
                }
        }
    }

    fun closeMediaSend() = _state.update { it.copy(mediaSend = null) }

    /** Отправить показ: файлы грузятся по одному, затем создаётся пост. Сбой можно повторить. */
    fun sendPost(target: MediaTarget, files: List<PickedFile>, text: String?) {
        // Blank text becomes null; each file starts without an uploaded id.
        val job = MediaJob(target, files.map { MediaJobItem(it) }, text?.trim()?.takeIf { it.isNotEmpty() })
        // The sheet closes at once and the job enters the map under its key, so several sends can
        // be in progress side by side.
        _state.update { it.copy(mediaSend = null, mediaJobs = it.mediaJobs + (job.key to job)) }
        runMediaJob(job.key)
    }

    /** Повторить отправку после сбоя; уже загруженные файлы повторно не грузятся. */
    fun retryMedia(jobKey: String) {
        // An unknown key, or a job that is already sending, is ignored.
        val job = _state.value.mediaJobs[jobKey] ?: return
        if (job.state == MediaJobState.Sending) return
        // The job is flipped back to Sending and its error cleared before running.
        _state.update { it.copy(mediaJobs = it.mediaJobs + (jobKey to job.copy(state = MediaJobState.Sending, error = null))) }
        runMediaJob(jobKey)
    }

    private fun runMediaJob(jobKey: String) {
        viewModelScope.launch {
            // A local snapshot that is updated after each upload, so the failure branch stores the
            // ids gathered so far.
            var job = _state.value.mediaJobs[jobKey] ?: return@launch
            runCatching {
                // Files upload one by one, and items that already have an id are skipped. For
                // example, if the second of three uploads fails, a retry uploads only the second
                // and third.
                val items = job.items.map { item ->
                    if (item.id != null) item
                    else item.copy(id = api.uploadMediaFile(item.file).id).also { done ->
                        // Загруженный файл запоминаем: повтор его не пошлёт снова.
                        job = job.copy(items = job.items.map { if (it === item) done else it })
                        // Each finished upload is written to state at once, so a crash of a later
                        // upload keeps it.
                        _state.update { it.copy(mediaJobs = it.mediaJobs + (jobKey to job)) }
                    }
                }
                val t = job.target
                // The post is created only after every file is uploaded, with their ids in order.
                api.createMedia(MediaCreateRequest(t.groupId, t.sessionId, t.athleteId, job.text, items.mapNotNull { it.id }))
            }
                .onSuccess { created ->
                    _state.update { it.copy(mediaJobs = it.mediaJobs - jobKey, message = mediaSentToast(created.recipients, created.visibleUntil)) }
                    loadMedia(job.target.groupId)
                }
                .onFailure { e ->
                    val m = e.userMessage()
                    // The stored failed job keeps its uploaded ids, which is what lets retryMedia
                    // skip them.
                    _state.update { it.copy(mediaJobs = it.mediaJobs + (jobKey to job.copy(state = MediaJobState.Failed, error = m))) }
                }
        }
    }

    /** Отозвать отправленный показ: родители его больше не увидят. */
    fun revokeMedia(post: MediaPost) {
        viewModelScope.launch {
            runCatching { api.revokeMedia(post.id) }
                .onSuccess {
                    _state.update { s ->
                        s.copy(
                            mediaFeed = s.mediaFeed.mapValues { (_, posts) -> posts.filterNot { it.id == post.id } },
                            message = "Показ отозван",
                        )
                    }
                    loadMedia(post.groupId)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /* ───── Чаты с родителями ───── */

    fun loadChats() {
        // A public wrapper, for screens that refresh only the chat list.
        viewModelScope.launch { fetchChats() }
    }

    private suspend fun fetchChats() {
        _state.update { it.copy(refreshingChats = true) }
        runCatching { api.chatCoach().items }
            .onSuccess { rows ->
                _state.update {
                    // chatsWaiting counts rows, not messages. For example, rows waiting 0, 2 and 1
                    // give 2.
                    it.copy(chats = rows, chatsWaiting = rows.count { r -> r.waiting > 0 }, chatsFailed = false, chatsError = null, refreshingChats = false)
                }
            }
            .onFailure { e ->
                val m = e.userMessage()
                _state.update { it.copy(chatsFailed = true, chatsError = m, refreshingChats = false) }
            }
        // Непрочитанное у администратора, в общем чате и у коллег — для значков.
        runCatching { api.chatStaff() }.onSuccess { p -> _state.update { it.copy(staffUnread = p.waiting) } }
        runCatching { api.chatTeam() }.onSuccess { p -> _state.update { it.copy(teamUnread = p.unread) } }
        runCatching { api.chatPeers() }.onSuccess { p -> _state.update { it.copy(peerUnread = p.unreadTotal) } }
    }

    fun openChat(row: ChatCoachRow) {
        _state.update {
            // Opening clears the previous conversation, so another parent's messages never show
            // under this row.
            it.copy(chatOpen = row, chatMessages = emptyList(), chatLoading = true, chatFailed = false, chatError = null, chatCleared = false)
        }
        // true marks the first load, whose failure shows the full failure screen.
        viewModelScope.launch { fetchChat(row.athleteId, true) }
    }

    /** Переписка с родителем ученика из группы или ведомости. */
    fun openChatWith(athleteId: String, name: String, groupName: String?, parentName: String?, sessionId: String? = null) {
        // An existing row is reused so its details carry over; otherwise a minimal row is built
        // from the arguments.
        val row = _state.value.chats.firstOrNull { it.athleteId == athleteId }
            ?: ChatCoachRow(athleteId = athleteId, athleteName = name, groupName = groupName, parentName = parentName)
        // Set before openChat, which does not reset chatSessionId; sendChat then sends it along
        // with the messages.
        _state.update { it.copy(chatSessionId = sessionId) }
        openChat(row)
    }

    private suspend fun fetchChat(athleteId: String, first: Boolean) {
        runCatching { api.chatBranch(ChatKind.COACH, athleteId) }
            .onSuccess { page ->
                _state.update {
                    // A reply for a chat that is no longer open is dropped.
                    if (it.chatOpen?.athleteId != athleteId) it
                    else it.copy(chatMessages = page.items, chatCleared = page.cleared, chatLoading = false)
                }
            }
            .onFailure { e ->
                val m = e.userMessage()
                // A failed first load shows the failure screen; a failed refresh keeps the
                // messages and only sets the error text.
                _state.update {
                    if (it.chatOpen?.athleteId != athleteId) it
                    else if (first) it.copy(chatLoading = false, chatFailed = true, chatError = m)
                    else it.copy(chatError = m)
                }
            }
    }

    fun closeChat() {
        // Closing also drops the session link, so a later chat is not tied to this sheet.
        _state.update { it.copy(chatOpen = null, chatMessages = emptyList(), chatSessionId = null, chatSending = false) }
        // The list is reloaded, since reading or answering changes the waiting counts.
        loadChats()
    }

    fun sendChat(text: String) {
        val row = _state.value.chatOpen ?: return
        // Blank text and a send already in progress are both ignored.
        if (text.isBlank() || _state.value.chatSending) return
        _state.update { it.copy(chatSending = true) }
        viewModelScope.launch {
            // chatSessionId is read at send time, from the chat that is open.
            runCatching { api.chatSend(ChatKind.COACH, text.trim(), row.athleteId, _state.value.chatSessionId) }
                .onSuccess {
                    // chatSent becomes true only if the same chat is still open when the send
                    // completes.
                    _state.update { it.copy(chatSending = false, chatSent = it.chatOpen?.athleteId == row.athleteId) }
                    fetchChat(row.athleteId, false)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(chatSending = false, chatError = m) } }
        }
    }

    fun chatSentSeen() = _state.update { it.copy(chatSent = false) }

    /** «Прочитано»: вопрос родителя снимается из ждущих. */
    fun ackChat(messageId: String) {
        val row = _state.value.chatOpen ?: return
        viewModelScope.launch {
            // After a successful ack the conversation is re-read to show the new state.
            runCatching { api.chatAck(messageId) }
                .onSuccess { fetchChat(row.athleteId, false) }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(chatError = m) } }
        }
    }

    /** Передать вопрос родителя администратору или в поддержку. */
    internal fun handOff(message: ChatMessage, target: Handoff) {
        val row = _state.value.chatOpen ?: return
        viewModelScope.launch {
            runCatching {
                // Admin forwards the message; any other target sends it to support.
                if (target == Handoff.Admin) api.chatForward(message.id) else api.chatCoachToSupport(message.id)
            }
                .onSuccess { r ->
                    val done = r.message ?: if (target == Handoff.Admin) "Передано администратору" else "Передано в поддержку"
                    _state.update { it.copy(message = done) }
                    fetchChat(row.athleteId, false)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(chatError = m) } }
        }
    }

    /* ───── Чат с администратором ───── */

    fun openStaffChat() {
        // The staff chat is reset before loading, just as a parent chat is.
        _state.update { it.copy(staffOpen = true, staffMessages = emptyList(), staffLoading = true, staffFailed = false, staffError = null) }
        viewModelScope.launch { fetchStaff(true) }
    }

    private suspend fun fetchStaff(first: Boolean) {
        runCatching { api.chatStaff() }
            .onSuccess { page ->
                _state.update {
                    // Replies that arrive after the chat closes are dropped; a successful load
                    // zeroes staffUnread because the chat is now on screen.
                    if (!it.staffOpen) it
                    else it.copy(
                        staffMessages = page.items, staffCleared = page.cleared, staffWaiting = page.waiting,
                        staffLoading = false, staffUnread = 0,
                    )
                }
            }
            .onFailure { e ->
                val m = e.userMessage()
                _state.update {
                    // A failed first load shows the failure screen; a failed refresh only sets the
                    // error text.
                    if (!it.staffOpen) it
                    else if (first) it.copy(staffLoading = false, staffFailed = true, staffError = m)
                    else it.copy(staffError = m)
                }
            }
    }

    fun closeStaffChat() = _state.update { it.copy(staffOpen = false, staffMessages = emptyList(), staffSending = false) }

    fun sendStaff(text: String) {
        if (text.isBlank() || _state.value.staffSending) return
        _state.update { it.copy(staffSending = true) }
        viewModelScope.launch {
            runCatching { api.chatStaffSend(text.trim()) }
                .onSuccess {
                    // staffSent is true only if the chat is still open.
                    _state.update { it.copy(staffSending = false, staffSent = it.staffOpen) }
                    fetchStaff(false)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(staffSending = false, staffError = m) } }
        }
    }

    fun staffSentSeen() = _state.update { it.copy(staffSent = false) }

    /** Картинка из чата с администратором; ключ в staffImages — id вложения. */
    fun loadStaffImage(attachmentId: String) {
        // Each attachment is decoded once; a failure is not recorded, so a later call tries again.
        if (_state.value.staffImages.containsKey(attachmentId)) return
        viewModelScope.launch {
            runCatching {
                // Only the first element of the returned pair is used, and decoding runs on
                // Dispatchers.Default to keep it off the main thread.
                val bytes = api.fileBytes(attachmentId).first
                withContext(Dispatchers.Default) { staffBitmap(bytes) }
            }.onSuccess { bitmap -> _state.update { it.copy(staffImages = it.staffImages + (attachmentId to bitmap)) } }
        }
    }

    /* ───── Общий чат тренеров ───── */

    fun openTeamChat() {
        // A fresh room, so the previous visit's messages and flags are gone.
        _state.update { it.copy(team = TeamRoom(open = true, loading = true)) }
        viewModelScope.launch { fetchTeam(true) }
    }

    private suspend fun fetchTeam(first: Boolean) {
        runCatching { api.chatTeam() }
            .onSuccess { page ->
                _state.update {
                    if (!it.team.open) it
                    else it.copy(
                        team = it.team.copy(
                            messages = page.items, fresh = if (first) page.unread else it.team.fresh,
                            cleared = page.cleared, loading = false, failed = false, error = null,
                        ),
                        teamUnread = 0,
                    )
                }
            }
            .onFailure { e ->
                val m = e.userMessage()
                _state.update {
                    // A failed first load shows the failure screen; a failed refresh only sets the
                    // error text.
                    if (!it.team.open) it
                    else if (first) it.copy(team = it.team.copy(loading = false, failed = true, error = m))
                    else it.copy(team = it.team.copy(error = m))
                }
            }
    }

    fun retryTeamChat() {
        // Retry follows the first-load path again, including the failure screen.
        _state.update { it.copy(team = it.team.copy(loading = true, failed = false, error = null)) }
        viewModelScope.launch { fetchTeam(true) }
    }

    fun closeTeamChat() = _state.update { it.copy(team = TeamRoom()) }

    fun sendTeam(text: String) {
        if (text.isBlank() || _state.value.team.sending) return
        _state.update { it.copy(team = it.team.copy(sending = true)) }
        viewModelScope.launch {
            runCatching { api.chatTeamSend(text.trim()) }
                .onSuccess {
                    // sent is true only if the room is still open.
                    _state.update { it.copy(team = it.team.copy(sending = false, sent = it.team.open)) }
                    fetchTeam(false)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(team = it.team.copy(sending = false, error = m)) } }
        }
    }

    fun teamSentSeen() = _state.update { it.copy(team = it.team.copy(sent = false)) }

    fun clearTeamChat() {
        viewModelScope.launch {
            runCatching { api.chatTeamClear() }
                .onSuccess { r ->
                    _state.update { it.copy(team = TeamRoom(open = it.team.open, cleared = true), message = "Скрыто сообщений: ${r.hidden}") }
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(error = m) } }
        }
    }

    /* ───── Коллеги ───── */

    fun loadPeers() {
        // The counter guards against overlapping loads of the colleague list.
        val request = ++peersRequest
        _state.update { it.copy(peersLoading = true, peersFailed = false, peersError = null) }
        viewModelScope.launch {
            runCatching { api.chatPeers() }
                .onSuccess { list ->
                    if (request != peersRequest) return@launch
                    // The unread total from this response also refreshes the colleague badge.
                    _state.update { it.copy(peers = list.items, peerUnread = list.unreadTotal, peersLoading = false) }
                }
                .onFailure { e ->
                    if (request != peersRequest) return@launch
                    val m = e.userMessage()
                    _state.update { it.copy(peersLoading = false, peersFailed = true, peersError = m) }
                }
        }
    }

    fun openPeer(row: ChatPeerRow) {
        _state.update {
            it.copy(peerOpen = row, peerMessages = emptyList(), peerLoading = true, peerFailed = false, peerError = null)
        }
        // true marks the first load, as for parent chats.
        viewModelScope.launch { fetchPeer(row.coachId, true) }
    }

    private suspend fun fetchPeer(coachId: String, first: Boolean) {
        runCatching { api.chatPeer(coachId) }
            .onSuccess { page ->
                _state.update {
                    if (it.peerOpen?.coachId != coachId) it
                    else it.copy(peerMessages = page.items, peerOpen = page.partner ?: it.peerOpen, peerLoading = false)
                }
            }
            .onFailure { e ->
                val m = e.userMessage()
                _state.update {
                    // A failed first load shows the failure screen; a failed refresh only sets the
                    // error text.
                    if (it.peerOpen?.coachId != coachId) it
                    else if (first) it.copy(peerLoading = false, peerFailed = true, peerError = m)
                    else it.copy(peerError = m)
                }
            }
    }

    fun closePeer() {
        _state.update { it.copy(peerOpen = null, peerMessages = emptyList(), peerSending = false) }
        // The list is reloaded so unread counts reflect the closed conversation.
        loadPeers()
    }

    fun sendPeer(text: String) {
        val row = _state.value.peerOpen ?: return
        // Blank text and a send already in progress are ignored.
        if (text.isBlank() || _state.value.peerSending) return
        _state.update { it.copy(peerSending = true) }
        viewModelScope.launch {
            runCatching { api.chatPeerSend(row.coachId, text.trim()) }
                .onSuccess {
                    // peerSent is true only if the same colleague is still open.
                    _state.update { it.copy(peerSending = false, peerSent = it.peerOpen?.coachId == row.coachId) }
                    fetchPeer(row.coachId, false)
                }
                .onFailure { e -> val m = e.userMessage(); _state.update { it.copy(peerSending = false, peerError = m) } }
        }
    }

    fun peerSentSeen() = _state.update { it.copy(peerSent = false) }
}

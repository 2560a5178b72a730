/*
 * Runs the Chats tab of the admin dashboard: private client threads, threads with coaches (staff),
 * the shared team room, client and message search, and a full-screen file viewer. All state lives
 * in one ChatsState flow that the screen observes; each public method first updates that state
 * synchronously, then launches a coroutine in viewModelScope that calls ApiService and writes the
 * result back. Responses that arrive late are dropped: thread loads compare the open clientId or
 * coachId, searches compare a sequence counter, the team room checks team.open, and the file
 * viewer checks instance identity. Flags such as sent, staffSent, cleared, message and error are
 * one-shot and stay set until the screen calls the matching sentSeen, staffSentSeen, clearedSeen
 * or clearMessage. The client thread list loads once at construction.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.chatThreads
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.TeamRoom
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.delay
import ru.pelvovan.app.data.remote.ChatSearchHit
import ru.pelvovan.app.data.remote.ChatStaffThread
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.chatSearch
import ru.pelvovan.app.data.remote.chatThread
import ru.pelvovan.app.data.remote.replyToClient
import ru.pelvovan.app.data.remote.chatToSupport
import ru.pelvovan.app.data.remote.ChatCoachTarget
import ru.pelvovan.app.data.remote.chatToCoach
import ru.pelvovan.app.core.design.clearedWords
import ru.pelvovan.app.data.remote.clearChatThread
import ru.pelvovan.app.data.remote.chatStaffThreads
import ru.pelvovan.app.data.remote.staffCoaches
import ru.pelvovan.app.data.remote.chatStaffThread
import ru.pelvovan.app.data.remote.chatStaffReply
import ru.pelvovan.app.data.remote.chatClearStaffThread
import ru.pelvovan.app.data.remote.chatTeam
import ru.pelvovan.app.data.remote.chatTeamClear
import ru.pelvovan.app.data.remote.chatTeamSend
import ru.pelvovan.app.core.design.ViewedFile

/**
 * Состояние и загрузка чатов дашборда.
 */
/**
 * The Chats tab: private conversations and the shared team chat.
 */
class ChatsViewModel(private val api: ApiService) : ViewModel() {

    /**
     * Every change goes through MutableStateFlow.update, which retries its lambda until the
     * compare-and-set succeeds, so coroutines that finish at the same time cannot overwrite each
     * other's fields; lambdas must therefore stay free of side effects.
     */
    private val _state = MutableStateFlow(ChatsState())
    val state: StateFlow<ChatsState> = _state.asStateFlow()
    /**
     * Set by the first enter(); until then enter() does nothing because init has already started
     * the list load.
     */
    private var opened = false
    /**
     * The counter is raised on every keystroke and captured by the launched search; results are
     * written only if it has not moved, so a slow answer to an old query cannot replace a newer
     * one even when cancel() comes after the network call has returned.
     */
    private var searchJob: Job? = null
    private var searchSeq = 0
    /**
     * Same pairing for the message-text search; openHit also raises textSeq to void a search in
     * flight.
     */
    private var textJob: Job? = null
    private var textSeq = 0

    /**
     * Starts the client thread list load as soon as the view model is created.
     */
    init { refresh() }

    // The first entry only marks the screen as opened; later entries reset the chat view and reload.
    fun enter() {
        // Example: the first call after creation only sets the flag; the second call closes the
        // client thread, the staff thread and the team room, stops any send spinners, and then
        // reloads the list.
        if (!opened) { opened = true; return }
        _state.update {
            it.copy(
                open = null, messages = emptyList(), threadLoading = false,
                sending = false, staffOpen = null, staffMessages = emptyList(),
                staffThreadLoading = false, team = TeamRoom(),
            )
        }
        refresh()
    }

    fun refresh() {
        // Clears the previous error before the request, so a failure that follows shows only its
        // own message.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { api.chatThreads().items }
                .onSuccess { items ->
                _state.update {
                    it.copy(loading = false,
                        threads = items)
                }
            }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    /**
     * Stores the raw text right away so the field reflects it, then searches the client directory
     * after a 300 ms pause in typing.
     */
    fun setQuery(text: String) {
        _state.update { it.copy(query = text) }
        val q = text.trim()
        // Keystrokes within 300 ms cancel each other during delay(), so only the last text reaches
        // api.clients.
        val seq = ++searchSeq
        searchJob?.cancel()
        // Length is measured after trim: " a " becomes "a", one character, which clears the
        // results and the spinner without calling the server.
        if (q.length < 2) {
            _state.update { it.copy(others = emptyList(), foundIds = emptySet(), foundFor = "", searching = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // delay() is a cancellation point, so a cancelled job stops here and sends no request.
            delay(300)
            _state.update { it.copy(searching = true) }
            runCatching { api.clients(q).items }
                .onSuccess { rows ->
                    if (seq == searchSeq) _state.update {
                        it.copy(
                            others = rows.take(8).map(::asThread),
                            foundIds = rows.map { r -> r.id }.toSet(),
                            foundFor = q,
                            searching = false,
                        )
                    }
                }
                .onFailure {
                    // A failed client search is not reported; it empties the results exactly as a
                    // short query does.
                    if (seq == searchSeq) _state.update {
                        it.copy(others = emptyList(), foundIds = emptySet(), foundFor = "", searching = false)
                    }
                }
        }
    }

    /** Поиск по переписке: запрос уходит после паузы во вводе, результаты попадают в состояние. */
    fun setTextQuery(text: String) {
        // Same debounce pattern as setQuery, with a 350 ms pause and its own counter and job.
        _state.update { it.copy(textQuery = text) }
        val q = text.trim()
        val seq = ++textSeq
        textJob?.cancel()
        if (q.length < 2) {
            _state.update { it.copy(hits = emptyList(), hitsFor = "", hitsLoading = false, hitsError = null) }
            return
        }
        textJob = viewModelScope.launch {
            delay(350)
            _state.update { it.copy(hitsLoading = true, hitsError = null) }
            runCatching { api.chatSearch(q).items }
                .onSuccess { rows ->
                    if (seq == textSeq) _state.update {
                        // hitsFor records the trimmed query the hits belong to, so the screen can
                        // tell them apart from the text now in the field.
                        it.copy(hits = rows, hitsFor = q, hitsLoading = false)
                    }
                }
                .onFailure { e ->
                    if (seq != textSeq) return@onFailure
                    // A 404 ResponseException gets a fixed notice instead of the server text; any
                    // other failure uses userMessage().
                    val notDeployed = e is ResponseException && e.response.status.value == 404
                    val msg = if (notDeployed)
                        "\u0421\u0435\u0440\u0432\u0435\u0440 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0451\u043d: \u043f\u043e\u0438\u0441\u043a \u043f\u043e \u043f\u0435\u0440\u0435\u043f\u0438\u0441\u043a\u0435 \u0437\u0430\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043f\u043e\u0441\u043b\u0435 \u0432\u044b\u043a\u043b\u0430\u0434\u043a\u0438"
                    else e.userMessage()
                    _state.update { it.copy(hitsError = msg, hitsLoading = false) }
                }
        }
    }

    /**
     * Raising textSeq and cancelling textJob mean no pending text-search result can refill hits
     * after they are cleared here; hitId keeps the chosen hit.
     */
    fun openHit(hit: ChatSearchHit) {
        // Отменяем текущий поиск по переписке и сбрасываем его результаты перед открытием треда.
        textSeq++
        textJob?.cancel()
        _state.update {
            it.copy(
                textQuery = "",
                hits = emptyList(),
                hitsFor = "",
                hitsLoading = false,
                hitId = hit.id,
            )
        }
        // kind "office" opens a client thread, "staff" opens a coach thread, and any other value,
        // including an unknown one, opens the team room; in both thread cases hit.clientId is
        // passed as the first constructor argument.
        when (hit.kind) {
            "office" -> openThread(ChatThread(hit.clientId, hit.title))
            "staff" -> openStaffThread(ChatStaffThread(hit.clientId, hit.title))
            else -> openTeam()
        }
    }

    /**
     * Converts a directory row into a thread row for the search list without loading the
     * conversation.
     */
    private fun asThread(client: ClientRow): ChatThread {
        // Last name comes before first name, and each part is trimmed: lastName "" and firstName
        // "Ann" join to " Ann", which trims to "Ann"; two null names give "", which becomes null.
        val name = listOfNotNull(client.lastName, client.firstName)
            .joinToString(" ") { it.trim() }
            .trim()
            .ifBlank { null }
        // kids is null both when athletes is null and when it is empty, because an empty list
        // joins to "", which takeIf rejects.
        return ChatThread(
            clientId = client.id,
            name = name,
            phone = client.phone,
            kids = client.athletes?.joinToString(", ") { a -> a.name }.takeIf { !it.isNullOrBlank() },
        )
    }

    /**
     * Clears the old conversation and coach and child lists before the request, so the previous
     * thread's messages never show under the new header.
     */
    fun openThread(thread: ChatThread) {
        _state.update {
            it.copy(
                open = thread,
                messages = emptyList(),
                threadLoading = true,
                threadFailed = false,
                cleared = false,
                threadCoaches = emptyList(),
                threadKids = emptyList(),
            )
        }
        // The clientId guard inside update drops the answer when the thread was closed or another
        // one was opened meanwhile.
        viewModelScope.launch {
            runCatching { api.chatThread(thread.clientId) }
                .onSuccess { p ->
                    _state.update { cur ->
                        // Apply only if this thread is still the open one.
                        if (cur.open?.clientId == thread.clientId) {
                            // When the reload succeeds, a pending toSupportDone marker for this
                            // client is cleared; a marker for a different client is kept.
                            cur.copy(
                                messages = p.items,
                                threadLoading = false,
                                threadFailed = false,
                                cleared = p.cleared,
                                toSupportDone =
                                    if (cur.toSupportDone == thread.clientId) null else cur.toSupportDone,
                                threadCoaches = p.coaches,
                                threadKids = p.kids,
                            )
                        } else {
                            cur
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { cur ->
                        if (cur.open?.clientId == thread.clientId) {
                            // Failure is recorded both in the thread (threadFailed) and in the
                            // general error.
                            cur.copy(threadLoading = false, threadFailed = true, error = e.userMessage())
                        } else {
                            cur
                        }
                    }
                }
        }
    }

    /**
     * Reloads the open client thread without touching threadLoading; it is used after a reply,
     * after a support or coach handoff, and as the retry when the inline reload after a handoff
     * fails.
     */
    private fun reloadThread(clientId: String) {
        viewModelScope.launch {
            runCatching { api.chatThread(clientId) }
                .onSuccess { p ->
                    _state.update { cur ->
                        if (cur.open?.clientId == clientId) {
                            // Same fields and guard as openThread's success branch, except that
                            // the loading and failed flags are left as they are.
                            cur.copy(
                                messages = p.items,
                                cleared = p.cleared,
                                toSupportDone =
                                    if (cur.toSupportDone == clientId) null else cur.toSupportDone,
                                threadCoaches = p.coaches,
                                threadKids = p.kids,
                            )
                        } else {
                            cur
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
        }
    }


    fun closeThread() {
        // Also clears the pending notice, then reloads the thread list.
        _state.update { it.copy(message = null, open = null, messages = emptyList(), threadFailed = false) }
        refresh()
    }

    /** Ответ админа в чат клиента; после отправки тред перезагружается. */
    fun reply(text: String) {
        // Nothing happens without an open thread, with blank text, while a reply is in flight, or
        // while a support or coach handoff is running; the sending flag is what blocks double
        // taps.
        val thread = _state.value.open ?: return
        if (text.isBlank() || _state.value.sending || _state.value.toSupportBusy) return
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            runCatching { api.replyToClient(thread.clientId, text.trim()) }
                .onSuccess {
                    _state.update {
                        // sent is raised only if the same thread is still open, so the
                        // confirmation never appears on a different conversation.
                        it.copy(
                            sending = false,
                            sent = it.open?.clientId == thread.clientId,
                            message = "Ответ отправлен",
                        )
                    }
                    // The reload runs after the state update and does not wait for it to be seen.
                    reloadThread(thread.clientId)
                }
                .onFailure { t -> _state.update { it.copy(sending = false, message = t.userMessage()) } }
        }
    }

    fun sentSeen() { _state.update { it.copy(sent = false) } }

    /**
     * Passes the open chat thread to technical support and then reloads the thread.
     */
    fun toSupport() {
        val open: ChatThread = _state.value.open ?: return
        // toSupport, toCoach and reply lock each other out through toSupportBusy and sending, so
        // only one action runs on the open thread at a time.
        if (_state.value.toSupportBusy || _state.value.sending) return
        _state.update { it.copy(toSupportBusy = true) }
        viewModelScope.launch {
            runCatching { api.chatToSupport(open.clientId) }
                .onSuccess {
                    // Дозагрузить тред; если не вышло — оставить флаг «передано», перезагрузить позже.
                    val res = runCatching { api.chatThread(open.clientId) }.getOrNull()
                    _state.update {
                        // null: toSupportDone marks the client as handed over but not yet
                        // reloaded; open: messages and cleared are replaced while coaches and
                        // children are kept; closed or changed: only the notice is shown.
                        if (res == null) it.copy(toSupportBusy = false, toSupportDone = open.clientId,
                            message = "Передано в техподдержку")
                        else if (it.open?.clientId == open.clientId)
                            it.copy(messages = res.items, cleared = res.cleared, toSupportBusy = false,
                                toSupportDone = it.toSupportDone.takeIf { d -> d != open.clientId },
                                message = "Передано в техподдержку")
                        else it.copy(toSupportBusy = false, message = "Передано в техподдержку")
                    }
                    // The retry clears the toSupportDone marker once it succeeds with the same
                    // thread still open.
                    if (res == null) reloadThread(open.clientId)
                }
                .onFailure { e -> _state.update { it.copy(toSupportBusy = false, message = chatToSupportError(e)) }; reloadThread(open.clientId) }
        }
    }

    // Передать открытый диалог тренеру, затем перечитать тред. Если тред не
    // перечитался — подгружаем его заново через reloadThread.
    fun toCoach(target: ChatCoachTarget) {
        // Same flow and locks as toSupport, but the request also carries target.athleteId.
        val t = _state.value.open ?: return
        if (_state.value.toSupportBusy || _state.value.sending) return
        _state.update { it.copy(toSupportBusy = true) }
        viewModelScope.launch {
            runCatching { api.chatToCoach(t.clientId, target.athleteId) }
                .onSuccess { ack ->
                    val cn = ack.coachName ?: target.coachName
                    // If the name is N, a space and N are added to the notice.
                    val who = cn?.let { " $it" } ?: ""
                    val done = "Передано тренеру$who"
                    // A failed reload becomes null and is retried through reloadThread below, as
                    // in toSupport.
                    val thread = runCatching { api.chatThread(t.clientId) }.getOrNull()
                    _state.update { s ->
                        if (thread == null) {
                            s.copy(
                                toSupportBusy = false, toSupportDone = t.clientId,
                                message = done,
                            )
                        } else if (s.open?.clientId != t.clientId) {
                            s.copy(
                                toSupportBusy = false,
                                message = done,
                            )
                        } else {
                            // Unlike toSupport, this branch also replaces the coach and child
                            // lists.
                            s.copy(
                                toSupportBusy = false,
                                messages = thread.items, cleared = thread.cleared,
                                toSupportDone = if (s.toSupportDone == t.clientId) null else s.toSupportDone,
                                threadCoaches = thread.coaches, threadKids = thread.kids,
                                message = done,
                            )
                        }
                    }
                    if (thread == null) reloadThread(t.clientId)
                }
                .onFailure { e ->
                    val msg = e.userMessage()
                    // 404 с «Cannot …» / «Не найдено» — на сервере ещё нет этого метода.
                    val noApi = (e as? ResponseException)?.response?.status?.value == 404 &&
                        (msg.startsWith("Cannot ") || msg == "Не найдено")
                    // Outside the fixed notice, the server's message is shown unchanged.
                    _state.update { s ->
                        s.copy(
                            toSupportBusy = false,
                            message = if (noApi) {
                                "Сервер ещё не обновлён: «Передать тренеру» заработает после выкладки"
                            } else {
                                msg
                            },
                        )
                    }
                    // The thread is reloaded after the failure as well.
                    reloadThread(t.clientId)
                }
        }
    }

    /** Очищает переписку открытого диалога. */
    fun clearThread() {
        // No busy flag guards this call, so repeated taps send repeated clear requests.
        val open: ChatThread = _state.value.open ?: return
        viewModelScope.launch {
            runCatching { api.clearChatThread(open.clientId) }
                .onSuccess { resp ->
                    _state.update { s ->
                        // Сообщение показывается всегда; переписка сбрасывается, только если диалог всё ещё открыт
                        if (s.open?.clientId == open.clientId) {
                            // The thread stays open with an empty list; cleared is set in both
                            // branches and stays on until clearedSeen.
                            s.copy(
                                threadFailed = false,
                                messages = emptyList(),
                                message = clearedWords(resp.hidden),
                                cleared = true,
                            )
                        } else s.copy(
                            message = clearedWords(resp.hidden),
                            cleared = true,
                        )
                    }
                    // The list is reloaded so it matches the cleared thread.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(message = e.userMessage()) } }
        }
    }

    /* ── staff (персонал) ──────────────────────────────────────────── */
    fun loadStaff(force: Boolean) {
        // staffLoaded is set only on success, so after a failure the next call without force tries
        // again.
        if (_state.value.staffLoaded && !force) return
        _state.update { it.copy(staffLoading = true, staffFailed = false, staffError = null) }
        viewModelScope.launch {
            runCatching {
                // A failure here fails the whole load, while a coach-list failure only leaves
                // staffOthers empty.
                val staff = api.chatStaffThreads().items
                // Coaches are optional: if they fail to load, only the staff threads are shown
                val coaches = runCatching { api.staffCoaches().items.filter { it.active } }
                    .getOrDefault(emptyList())
                    .map { ChatStaffThread(it.id, it.name) }
                staff to coaches
            }.onSuccess { (st, co) ->
                _state.update { o ->
                    o.copy(staffLoading = false, staffLoaded = true, staffThreads = st, staffOthers = co)
                }
            }.onFailure { e ->
                _state.update { o ->
                    o.copy(staffLoading = false, staffFailed = true, staffError = e.userMessage())
                }
            }
        }
    }

    /**
     * Resets the staff thread fields, including the waiting count, before the request, in the same
     * way openThread does for client threads.
     */
    fun openStaffThread(row: ChatStaffThread) {
        _state.update {
            it.copy(
                staffOpen = row,
                staffMessages = emptyList(),
                staffThreadLoading = true,
                staffSending = false,
                staffThreadCleared = false,
                staffWaiting = 0,
                staffError = null
            )
        }
        // Answers for a coach that is no longer open are dropped; on success waiting is taken from
        // the server.
        viewModelScope.launch {
            runCatching { api.chatStaffThread(row.coachId) }
                .onSuccess { res ->
                    _state.update { s ->
                        if (s.staffOpen?.coachId != row.coachId) s else s.copy(
                            staffThreadLoading = false,
                            staffSending = false,
                            staffMessages = res.items,
                            staffThreadCleared = res.cleared,
                            staffWaiting = res.waiting
                        )
                    }
                }
                .onFailure { e ->
                    // Ответ мог прийти, когда открыт уже другой диалог.
                    _state.update {
                        if (it.staffOpen?.coachId != row.coachId) it
                        else it.copy(staffThreadLoading = false, staffSending = false, staffError = e.userMessage())
                    }
                }
        }
    }

    /**
     * Дотянуть только нитку открытой пары, без спиннера.
     */
    private fun reloadStaffThread(coachId: String) {
        // Updates only messages and cleared, so staffWaiting keeps the value from the last
        // openStaffThread.
        viewModelScope.launch {
            runCatching { api.chatStaffThread(coachId) }
                .onSuccess { res ->
                    _state.update { s ->
                        if (s.staffOpen?.coachId != coachId) s
                        else s.copy(staffMessages = res.items, staffThreadCleared = res.cleared)
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun closeStaffThread() {
        _state.update {
            // Unlike closeThread, this also clears hitId, then forces a fresh staff list.
            it.copy(hitId = null, staffOpen = null, staffMessages = emptyList(), staffSending = false)
        }
        loadStaff(force = true)
    }

    /** Сбрасывает флаг «отправка только что завершилась» — после показа реакции. */
    fun staffSentSeen() { _state.update { it.copy(staffSent = false) } }

    /** Ответ админа тренеру в открытой ветке. Перечитываем ветку с сервера после успешной отправки. */
    fun staffReply(text: String) {
        val open = _state.value.staffOpen ?: return
        // Only staffSending blocks a second send; the client-thread busy flags do not apply here.
        if (text.isBlank() || _state.value.staffSending) return
        _state.update { it.copy(staffSending = true) }
        viewModelScope.launch {
            runCatching { api.chatStaffReply(open.coachId, text.trim()) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            staffSending = false,
                            staffSent = it.staffOpen?.coachId == open.coachId,
                            message = "Сообщение отправлено",
                        )
                    }
                    reloadStaffThread(open.coachId)
                }
                .onFailure { e ->
                    _state.update { it.copy(staffSending = false, message = e.userMessage()) }
                }
        }
    }

    /**
     * Also runs without a busy flag.
     */
    fun clearStaffThread() {
        val open = _state.value.staffOpen ?: return
        viewModelScope.launch {
            runCatching { api.chatClearStaffThread(open.coachId) }
                .onSuccess { r ->
                    _state.update {
                        // Ветка с коучем закрыта или сменилась — только уведомление
                        if (it.staffOpen?.coachId != open.coachId) it.copy(
                            message = clearedWords(r.hidden), cleared = true,
                        )
                        else it.copy(
                            staffOpen = null, staffMessages = emptyList(),
                            message = clearedWords(r.hidden), cleared = true,
                        )
                    }
                    // The staff list is then reloaded with force.
                    loadStaff(force = true)
                }
                .onFailure { e -> _state.update { it.copy(message = e.userMessage()) } }
        }
    }

    // ---- «Командный» чат: открыть/закрыть ----

    fun openTeam() {
        // Any earlier team messages, counter and error are dropped in favour of a fresh open,
        // loading room.
        _state.update {
            it.copy(team = TeamRoom(open = true, loading = true))
        }
        viewModelScope.launch { fetchTeam(true) }
    }

    /**
     * Загрузить ленту «Командного» чата. Ответ применяется, только пока чат открыт.
     * [first] — первая загрузка: берёт счётчик со страницы, а ошибку показывает в самой
     * комнате; иначе ошибка уходит в общее уведомление.
     */
    private suspend fun fetchTeam(first: Boolean) {
        runCatching { api.chatTeam() }
            .onSuccess { page ->
                _state.update {
                    // A closed room drops the answer; fresh is updated from the page only on the
                    // first load, and a later fetch keeps the current count.
                    if (!it.team.open) it
                    else it.copy(team = it.team.copy(
                        messages = page.items, fresh = if (first) page.unread else it.team.fresh,
                        loading = false, failed = false, error = null, cleared = page.cleared,
                    ))
                }
            }
            .onFailure { e ->
                val msg = e.userMessage()
                // When a later fetch fails, the room keeps its messages, failed flag and error;
                // the failure appears only as the notice.
                _state.update {
                    if (!it.team.open) it
                    else if (first) it.copy(team = it.team.copy(loading = false, failed = true, error = msg))
                    else it.copy(message = msg)
                }
            }
    }

    /**
     * Because fetchTeam checks team.open, a fetch still in flight is dropped after this reset.
     */
    fun closeTeam() { _state.update { it.copy(team = TeamRoom()) } }

    // ---- Team chat ----

    fun teamReply(text: String) {
        // The guard reads team.sending, so a team send does not wait for a client or staff send.
        if (text.isBlank() || _state.value.team.sending) return
        _state.update { it.copy(team = it.team.copy(sending = true)) }
        viewModelScope.launch {
            runCatching { api.chatTeamSend(text.trim()) }
                .onSuccess {
                    // The "sent" flash is only raised while the team room is open.
                    _state.update { it.copy(team = it.team.copy(sending = false, sent = it.team.open)) }
                    // first = false keeps the unread counter from the first load instead of
                    // overwriting it with the new page's value.
                    fetchTeam(first = false)
                }
                .onFailure { e ->
                    _state.update { it.copy(team = it.team.copy(sending = false), error = e.userMessage()) }
                }
        }
    }

    /** The team composer's "sent" flash has finished. */
    fun teamSentSeen() {
        _state.update { it.copy(team = it.team.copy(sent = false)) }
    }

    /** Deletes the whole team chat. */
    fun clearTeam() {
        // Whatever the room held is replaced with a default TeamRoom, the same value closeTeam
        // uses; cleared stays on until clearedSeen.
        viewModelScope.launch {
            runCatching { api.chatTeamClear() }
                .onSuccess { r ->
                    // The team room starts over empty; the count of hidden messages is shown as a notice.
                    _state.update { it.copy(team = TeamRoom(), message = clearedWords(r.hidden), cleared = true) }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.userMessage()) }
                }
        }
    }

    // Открыть файл чата — для вью во весь экран; байты грузятся в фоне.
    fun openFile(id: String, title: String) {
        // The viewer state is set first so the screen can open it while the bytes load.
        val requested = ViewedFile(id, title, true)
        _state.update { it.copy(viewing = requested) }
        viewModelScope.launch {
            // A viewer that was closed or replaced before the bytes arrived is left as is. On
            // failure the viewer is closed and the error is shown instead.
            runCatching { api.fileBytes(id) }.onSuccess { b ->
                _state.update { if (it.viewing !== requested) it else it.copy(viewing = requested.copy(loading = false, bytes = b.first, mime = b.second)) }
            }.onFailure { e ->
                _state.update { if (it.viewing !== requested) it else it.copy(viewing = null, error = e.userMessage()) }
            }
        }
    }
    /**
     * Because viewing becomes null, a download still in flight fails the identity check and is
     * dropped.
     */
    fun closeFile() = _state.update { it.copy(viewing = null) }
    // Сброс флага после того, как экран его обработал.
    fun clearedSeen() = _state.update { it.copy(cleared = false) }
    /**
     * Clears both notice channels at once, error and message.
     */
    fun clearMessage() = _state.update { it.copy(error = null, message = null) }

}

/** Текст ошибки передачи в поддержку: 404 — на сервере ещё нет этого метода. */
private suspend fun chatToSupportError(e: Throwable): String {
    // Returns the fixed notice only when both checks hold: a 404 ResponseException whose text
    // starts with "Cannot " or equals the not-found text, as in toCoach; a 404 with any other
    // text, or any other failure, returns userMessage() unchanged.
    val msg = e.userMessage()
    val noApi = (e as? ResponseException)?.response?.status?.value == 404 &&
        (msg.startsWith("Cannot ") || msg == "Не найдено")
    return if (noApi) "Сервер ещё не обновлён: «Передать в поддержку» заработает после выкладки" else msg
}

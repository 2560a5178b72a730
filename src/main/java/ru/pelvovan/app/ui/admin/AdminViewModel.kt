/*
 * Shared state holder for the admin and owner screens. It keeps one AdminState in a
 * MutableStateFlow that the screens collect, and every action launches in viewModelScope, calls
 * ApiService and writes either its result or an error message back through _state.update. Many
 * actions end by reloading: refresh for the summary and lists, openCard for the open child card,
 * loadArchive while the archive is shown. Overlapping requests of the same kind are kept apart by
 * counters, which drop late replies, and by cancelling the previous job. Dialog flows are driven
 * by nullable ask objects in state, such as firstMonth, overlap, twinRetry and reopen; an ask must
 * be set before its confirm method does anything.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.ClientRow
import ru.pelvovan.app.data.remote.CoachDecisionRequest
import ru.pelvovan.app.data.remote.EditAthleteRequest
import ru.pelvovan.app.data.remote.EnrollRequest
import ru.pelvovan.app.data.remote.FirstMonthChoice
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.IssueSubscriptionRequest
import ru.pelvovan.app.data.remote.MessageRequest
import ru.pelvovan.app.data.remote.MoveInRequest
import ru.pelvovan.app.data.remote.NewGroupRequest
import ru.pelvovan.app.data.remote.NewStaffRequest
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.SlotRequest
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.StaffReviewRequest
import ru.pelvovan.app.data.remote.StartDateRequest
import ru.pelvovan.app.data.remote.TwinCandidate
import ru.pelvovan.app.data.remote.TwinPair
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.athleteFirstMonth
import ru.pelvovan.app.data.remote.athleteStartDate
import ru.pelvovan.app.data.remote.certificateArchive
import ru.pelvovan.app.data.remote.changeLoginPhone
import ru.pelvovan.app.data.remote.changeStartDate
import ru.pelvovan.app.data.remote.clearAthleteHistory
import ru.pelvovan.app.data.remote.clientsCsv
import ru.pelvovan.app.data.remote.deleteCertificate
import ru.pelvovan.app.data.remote.detachFamily
import ru.pelvovan.app.data.remote.groupsCsv
import ru.pelvovan.app.data.remote.linkFamily
import ru.pelvovan.app.data.remote.overlapAsk
import ru.pelvovan.app.data.remote.reassignParent
import ru.pelvovan.app.data.remote.reopenCertificate
import ru.pelvovan.app.data.remote.reopenGroup
import ru.pelvovan.app.data.remote.reopenPreview
import ru.pelvovan.app.data.remote.resetUserPassword
import ru.pelvovan.app.data.remote.resolveAbsence
import ru.pelvovan.app.data.remote.restoreAthlete
import ru.pelvovan.app.data.remote.reviewCertificate
import ru.pelvovan.app.data.remote.sameChild
import ru.pelvovan.app.data.remote.revokeClearance
import ru.pelvovan.app.data.remote.setSickDates
import ru.pelvovan.app.data.remote.twinCheck
import ru.pelvovan.app.data.remote.twinConflict
import ru.pelvovan.app.data.remote.twinsDifferent
import ru.pelvovan.app.data.remote.unreadNotifications
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.admin.recountNow

/**
 * Общая модель администратора и владельца: сводка, входящие (заявки и справки), клиенты и карточка
 * ребёнка, новый клиент, абонементы, группы и возможные дубли. Экраны читают [state]; действия
 * идут на сервер и кладут итог или ошибку в состояние.
 */
class AdminViewModel(internal val api: ApiService) : ViewModel() {

    /**
     * All writes go through update on this flow. Screens get only the read-only view below.
     */
    internal val _state = MutableStateFlow(AdminState())
    internal val state: StateFlow<AdminState> = _state.asStateFlow()

    /** Открытые в этой сессии файлы: решение по заявке доступно после просмотра. */
    var seenFiles by mutableStateOf(emptySet<String>())
        private set

    // Сторожа гонок: отвечает только последний запрос своего вида.
    internal var firstMonthTicket = 0
    /**
     * Each counter is bumped when its request starts and, for most, again when its dialog closes.
     * The coroutine keeps the value it started with, so a late reply can be recognised as stale by
     * comparing against the current value.
     */
    internal var twinPairsTicket = 0
    internal var priceRequest = 0
    internal var membersRequest = 0
    /**
     * While true, recountCertificate does nothing. This class never resets it.
     */
    internal var recountBusy = false
    /**
     * Keys of twin pairs hidden locally as "different children", kept until the server call fails.
     */
    internal val markedDifferent = mutableSetOf<String>()
    /**
     * Ticket for openCard and closeCard. Only the newest card request may write card fields.
     */
    private var cardRequest = 0
    /**
     * searchJob, archiveJob and formGroupsJob are cancelled before a new job of the same kind
     * starts, so only one of each runs at a time.
     */
    private var searchJob: Job? = null
    private var archiveJob: Job? = null
    private var formGroupsJob: Job? = null

    /**
     * The first load starts as soon as the model is created, so screens opened later find data or
     * loading already set.
     */
    init { refresh() }

    // ── сводка и списки ─────────────────────────────────────────────────────

    fun refresh() {
        // Only loading and error are reset here. Old data stays visible until the new batch
        // succeeds.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching {
                // All calls run in parallel inside coroutineScope. If any required call fails, the
                // others are cancelled and the whole refresh goes to onFailure, leaving the
                // previous lists in place.
                coroutineScope {
                    val summary = async { api.summary() }
                    val pending = async { api.pendingCertificates().items }
                    // Clients are fetched with the query stored in state when this line runs, in
                    // "any" mode. A blank query is sent as null.
                    val clients = async { api.clients(_state.value.query.ifBlank { null }, "any").items }
                    val groups = async { api.groups().items }
                    val requests = async { api.requests().items }
                    val returned = async { api.requestsByStatus("returned").items }
                    val staff = async { api.staff().items }
                    // The missing list is optional: a failure leaves it unloaded instead of failing
                    // the whole refresh.
                    val missing = async { runCatching { api.missing().items }.getOrNull() }
                    // A null here means the missing list failed: it becomes an empty list plus a
                    // false missingLoaded flag inside Loaded.
                    val m = missing.await()
                    Loaded(
                        summary.await(), pending.await(), clients.await(), groups.await(),
                        requests.await(), returned.await(), staff.await(), m.orEmpty(), m != null,
                    )
                }
            }.onSuccess { l ->
                _state.update {
                    // The open group is replaced by its fresh copy with the same id, or kept as it
                    // was if it vanished from the list. Coaches are staff holding the coach role
                    // or currently acting as coach.
                    it.copy(
                        loading = false,
                        summary = l.summary,
                        pending = l.pending,
                        clients = l.clients,
                        clientsLoaded = true,
                        groups = l.groups,
                        openGroup = it.openGroup?.let { g -> l.groups.firstOrNull { it.id == g.id } ?: g },
                        requests = l.requests,
                        returned = l.returned,
                        staff = l.staff,
                        coaches = l.staff.filter { s -> "coach" in s.roles || s.currentRole == "coach" },
                        missing = if (l.missingLoaded) l.missing else it.missing,
                        missingLoaded = it.missingLoaded || l.missingLoaded,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
            // Profile and unread count load after the main batch, whether it succeeded or failed.
            // Their failures are ignored and the old values kept.
            runCatching { api.me() }.onSuccess { me -> _state.update { it.copy(me = me) } }
            runCatching { api.unreadNotifications() }.onSuccess { n -> _state.update { it.copy(unread = n) } }
        }
    }

    fun clearMessage() {
        // Clears the message and the error together, so one dismissal hides whichever was shown.
        _state.update { it.copy(message = null, error = null) }
    }

    // ── клиенты ─────────────────────────────────────────────────────────────

    fun setQuery(query: String) {
        _state.update { it.copy(query = query) }
    }

    fun search(query: String, by: String) {
        // A new search cancels the one still running, so results of an older query cannot
        // overwrite newer ones.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // runCatching also catches the CancellationException from that cancel. The onFailure
            // below filters it out so a superseded search shows no error.
            runCatching { api.clients(kidNoQuery(query).ifBlank { null }, by).items }
                .onSuccess { rows -> _state.update { it.copy(clients = rows, clientsLoaded = true) } }
                .onFailure { e -> if (e !is CancellationException) _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Полный список клиентов (для выбора участников мероприятий). */
    fun loadAllClients() {
        viewModelScope.launch {
            // Called without a query or mode, and the result goes to allClients, separate from the
            // filtered clients list.
            runCatching { api.clients().items }
                .onSuccess { rows -> _state.update { it.copy(allClients = rows) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Поиск клиента для диалогов «Одна семья с…» и «Перенести к другому родителю». */
    suspend fun findClients(query: String): List<ClientRow> =
        api.clients(kidNoQuery(query).ifBlank { null }, "any", pick = true).items

    fun exportClients() = export("Клиенты.csv") { api.clientsCsv() }

    fun exportGroups() = export("Группы.csv") { api.groupsCsv() }

    private fun export(title: String, load: suspend () -> ByteArray) {
        // The export entry appears at once, titled with the file name, before the bytes arrive.
        _state.update { it.copy(export = ViewedFile(title, title)) }
        // On success, the bytes go into the existing export entry only if it is still there. On
        // failure, the entry is removed and the error shown.
        viewModelScope.launch {
            runCatching { load() }
                .onSuccess { bytes ->
                    _state.update { s -> s.copy(export = s.export?.copy(loading = false, bytes = bytes, mime = "text/csv")) }
                }
                .onFailure { e -> _state.update { it.copy(export = null, error = e.userMessage()) } }
        }
    }

    fun closeExport() {
        _state.update { it.copy(export = null) }
    }

    // ── карточка ребёнка ────────────────────────────────────────────────────

    fun openCard(athleteId: String) {
        // Takes a new ticket. Any earlier openCard reply that arrives later fails the ticket check
        // and is dropped.
        val request = ++cardRequest
        // The old card stays visible only when it belongs to the same child, which avoids an empty
        // flash on reload. Start-date and first-month facts are always cleared.
        _state.update {
            it.copy(
                cardLoading = true,
                card = it.card?.takeIf { c -> c.athlete.id == athleteId },
                cardFirstMonth = null,
                cardStartDate = null,
            )
        }
        viewModelScope.launch {
            runCatching { api.athleteCard(athleteId) }
                .onSuccess { card ->
                    if (request != cardRequest) return@onSuccess
                    // The card appears and loading stops before the extra facts are fetched.
                    _state.update { it.copy(card = card, cardLoading = false) }
                    // Facts for the start date and the first month are extras: a failure only hides
                    // their lines.
                    val startDate = runCatching { api.athleteStartDate(athleteId) }.getOrNull()
                    // The two extra calls run one after another. A failure of either only leaves
                    // that fact null.
                    val firstMonth = runCatching { api.athleteFirstMonth(athleteId) }.getOrNull()
                    // This is checked again because the extra calls suspend, and the card may have
                    // been closed or switched meanwhile.
                    if (request != cardRequest) return@onSuccess
                    _state.update { it.copy(cardStartDate = startDate, cardFirstMonth = firstMonth) }
                }
                .onFailure { e ->
                    if (request != cardRequest) return@onFailure
                    // The failure is ignored when a newer request exists, so a stale error cannot
                    // hide the current card.
                    _state.update { it.copy(cardLoading = false, card = null, error = e.userMessage()) }
                }
        }
    }

    fun openAthlete(athleteId: String) = openCard(athleteId)

    fun closeCard() {
        // Bumping the ticket makes every in-flight card reply stale, so a closed card does not
        // reopen.
        cardRequest++
        _state.update {
            it.copy(
                card = null, cardLoading = false, sellOpen = false, overlap = null,
                cardFirstMonth = null, cardStartDate = null, startDateAsk = null, ageConflict = null,
            )
        }
    }

    /** Общее тело действия над карточкой: вызов, сообщение, перечитать карточку. */
    private fun cardAction(athleteId: String?, done: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    _state.update { it.copy(message = done) }
                    // The card is re-read only when the same child's card is still open. Otherwise
                    // only the message is shown.
                    if (athleteId != null && _state.value.card?.athlete?.id == athleteId) openCard(athleteId)
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun saveAthleteBlock(athleteId: String, last: String, first: String, middle: String, birthYear: Int?) =
        cardAction(athleteId, "Карточка сохранена") {
            api.editAthlete(
                athleteId,
                EditAthleteRequest(lastName = last, firstName = first, middleName = middle.ifBlank { null }, birthYear = birthYear),
            )
        }

    fun editAthlete(athleteId: String, last: String, first: String, middle: String, birthYear: Int?) =
        saveAthleteBlock(athleteId, last, first, middle, birthYear)

    fun archiveAthlete(athleteId: String) {
        viewModelScope.launch {
            runCatching { api.archiveAthlete(athleteId) }
                .onSuccess {
                    _state.update { it.copy(message = "Убран из бассейна — карточка в архиве") }
                    // Unlike cardAction, this reopens the card unconditionally and also re-runs
                    // the client search, using the stored query in "any" mode, so the list
                    // reflects the archive status.
                    openCard(athleteId)
                    search(_state.value.query, "any")
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun unarchiveAthlete(athleteId: String) {
        viewModelScope.launch {
            runCatching { api.restoreAthlete(athleteId) }
                .onSuccess {
                    _state.update { it.copy(message = "Возвращён из архива") }
                    openCard(athleteId)
                    search(_state.value.query, "any")
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun restoreAthlete(athleteId: String) = unarchiveAthlete(athleteId)

    fun clearHistory(athleteId: String) =
        cardAction(athleteId, "История очищена") { api.clearAthleteHistory(athleteId) }

    fun revokeClearance(athleteId: String) =
        cardAction(athleteId, "Допуск снят") { api.revokeClearance(athleteId) }

    fun setPhotoConsent(athleteId: String, allowed: Boolean) =
        cardAction(athleteId, if (allowed) "Съёмка разрешена" else "Съёмка запрещена") {
            // The arguments are passed in the order the call takes, allowed first and the athlete
            // id second.
            api.answerPhotoConsent(allowed, athleteId)
        }

    fun sendMessage(target: String, text: String, athleteId: String? = null, groupId: String? = null) {
        viewModelScope.launch {
            // The request carries target, groupId, athleteId and text in that order. Nothing is
            // reloaded after sending.
            runCatching { api.sendMessage(MessageRequest(target, groupId, athleteId, text)) }
                .onSuccess { _state.update { it.copy(message = "Сообщение отправлено") } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * Parent messages always use target "client" and no group.
     */
    fun sendParentMessage(athleteId: String, text: String) = sendMessage("client", text, athleteId = athleteId)

    /** Записать в группу или перевести из текущей; 409 по возрасту спрашивает подтверждение. */
    fun enrollAthlete(athleteId: String, group: Group, force: Boolean = false) {
        // The source group is the first group on the open card, used only when that card is this
        // child's. Without it the child is enrolled rather than moved.
        val from = _state.value.card?.takeIf { it.athlete.id == athleteId }?.groups?.firstOrNull()?.id
        _state.update { it.copy(ageConflict = null) }
        viewModelScope.launch {
            runCatching {
                // ignoreAge is true only on a forced retry and null otherwise.
                val ignoreAge = if (force) true else null
                if (from == null) api.enroll(group.id, EnrollRequest(athleteId, ignoreAge))
                else api.moveIn(group.id, MoveInRequest(athleteId, from, ignoreAge))
            }.onSuccess {
                // On success, the card and the lists both reload, so group counts follow the move.
                _state.update { it.copy(message = if (from == null) "Записан в «${group.name}»" else "Переведён в «${group.name}»") }
                openCard(athleteId)
                refresh()
            }.onFailure { e ->
                val message = e.userMessage()
                // Only an unforced 409 becomes an age question. Example: the first try gets a 409,
                // so ageConflict is set. confirmAgeConflict retries with force=true, and a second
                // 409 is then shown as a plain error.
                if (!force && (e as? ResponseException)?.response?.status?.value == 409) {
                    _state.update { it.copy(ageConflict = AgeConflict(athleteId, group, message)) }
                } else {
                    _state.update { it.copy(error = message) }
                }
            }
        }
    }

    fun transferToGroup(athleteId: String, groupId: String) {
        // An unknown group id does nothing: no request and no error.
        val group = _state.value.groups.firstOrNull { it.id == groupId } ?: return
        enrollAthlete(athleteId, group)
    }

    fun confirmAgeConflict(conflict: AgeConflict) = enrollAthlete(conflict.athleteId, conflict.group, force = true)

    fun dismissAgeConflict() {
        _state.update { it.copy(ageConflict = null) }
    }

    fun linkFamily(athleteId: String, parentId: String, clientId: String) =
        cardAction(athleteId, "Теперь одна семья") { api.linkFamily(parentId, clientId) }

    fun detachFamilyMember(athleteId: String, parentId: String) =
        cardAction(athleteId, "Семья разъединена") { api.detachFamily(parentId) }

    fun unlinkFamily(athleteId: String, parentId: String) = detachFamilyMember(athleteId, parentId)

    fun reassignParent(athleteId: String, clientId: String) =
        cardAction(athleteId, "Ребёнок перенесён к другому родителю") { api.reassignParent(athleteId, clientId) }

    fun changeOwner(athleteId: String, other: ClientRow) = reassignParent(athleteId, other.id)

    fun resetParentPassword(userId: String) {
        // While a reset is running, further taps are ignored, so one click yields one temporary
        // password.
        if (_state.value.resettingPassword) return
        _state.update { it.copy(resettingPassword = true) }
        viewModelScope.launch {
            runCatching { api.resetUserPassword(userId) }
                .onSuccess { res -> _state.update { it.copy(resettingPassword = false, tempPassword = res) } }
                .onFailure { e -> _state.update { it.copy(resettingPassword = false, error = e.userMessage()) } }
        }
    }

    fun resetPassword(userId: String) = resetParentPassword(userId)

    fun closeTempPassword() {
        _state.update { it.copy(tempPassword = null) }
    }

    /** Сменить номер входа родителя; [onDone] закрывает диалог только после успеха. */
    fun changeParentLoginPhone(userId: String, athleteId: String, phone: String?, onDone: () -> Unit) {
        // A null phone or a change already in progress returns silently.
        if (phone == null || _state.value.changingLoginPhone) return
        _state.update { it.copy(changingLoginPhone = true, loginPhoneError = null) }
        viewModelScope.launch {
            // Errors go to loginPhoneError instead of the general error, so the dialog stays open
            // and shows them. onDone runs only on success.
            runCatching { api.changeLoginPhone(userId, phone) }
                .onSuccess {
                    _state.update { it.copy(changingLoginPhone = false, message = "Номер для входа изменён") }
                    onDone()
                    openCard(athleteId)
                }
                .onFailure { e -> _state.update { it.copy(changingLoginPhone = false, loginPhoneError = e.userMessage()) } }
        }
    }

    fun changeLoginPhone(athleteId: String, userId: String, phone: String?, onDone: () -> Unit) =
        changeParentLoginPhone(userId, athleteId, phone, onDone)

    fun clearPhoneError() {
        _state.update { it.copy(loginPhoneError = null) }
    }

    fun clearLoginPhoneError() = clearPhoneError()

    fun closeLoginPassword() {
        _state.update { it.copy(loginPassword = null) }
    }

    // ── дата старта и первый месяц ──────────────────────────────────────────

    fun askStartDate() {
        // Works only when the card's start-date facts loaded. If that extra call failed, the
        // dialog never opens.
        val facts = _state.value.cardStartDate ?: return
        _state.update { it.copy(startDateAsk = facts, startDateError = null) }
    }

    fun saveStartDate(date: String, amounts: Map<String, Double?>) {
        // Saving needs an open start-date dialog and uses its athlete, not whatever card is open
        // now.
        val facts = _state.value.startDateAsk ?: return
        _state.update { it.copy(startDateBusy = true, startDateError = null) }
        viewModelScope.launch {
            runCatching {
                // Null amounts are dropped before sending. Example: {"a" to 1500.0, "b" to null}
                // is sent as {"a" to 1500.0}.
                api.changeStartDate(facts.athleteId, StartDateRequest(date, amounts.filterValues { it != null }.mapValues { it.value!! }))
            }.onSuccess { done ->
                _state.update {
                    it.copy(startDateBusy = false, startDateAsk = null, message = startDateDoneWords(facts.child, done))
                }
                // The card is refreshed only if it still shows the same child.
                if (_state.value.card?.athlete?.id == facts.athleteId) openCard(facts.athleteId)
            }.onFailure { e -> _state.update { it.copy(startDateBusy = false, startDateError = e.userMessage()) } }
        }
    }

    fun closeStartDate() {
        _state.update { it.copy(startDateAsk = null, startDateBusy = false, startDateError = null) }
    }

    /** Спросить про прошлые месяцы учебного года для открытой карточки. */
    fun askCardFirstMonth() {
        val card = _state.value.card ?: return
        // The target is built from the open card: group names are joined with ", ", and an empty
        // list becomes null.
        val target = FirstMonthTarget.Card(
            athleteId = card.athlete.id,
            name = card.athlete.name,
            groups = card.groups.joinToString(", ") { it.name }.ifBlank { null },
            parent = card.parent?.let { memberTitle(it) },
        )
        // The ticket is taken before the dialog opens in busy state, so a close or a newer ask
        // makes this run stale.
        val ticket = ++firstMonthTicket
        _state.update { it.copy(firstMonth = FirstMonthAsk(target, busy = true)) }
        viewModelScope.launch { AskCardFirstMonthAction(ticket, this@AdminViewModel, target)() }
    }

    /** Одобрение заявки с вопросом о первом месяце; без шага первого месяца — как раньше. */
    fun askFirstMonth(
        request: PoolRequest,
        reconsider: Boolean = false,
        familyUserId: String? = null,
        approve: Boolean = false,
        twin: String? = null,
    ) {
        val target = FirstMonthTarget.Approve(request, familyUserId, reconsider, twin)
        val ticket = ++firstMonthTicket
        _state.update { it.copy(firstMonth = FirstMonthAsk(target, busy = true)) }
        // A null familyUserId is passed on as an empty string. The approve flag is forwarded
        // unchanged.
        viewModelScope.launch { askFirstMonthTicket(ticket, request, familyUserId.orEmpty(), target, approve) }
    }

    /** Вернуть в работу отклонённую заявку на запись — через вопрос о первом месяце. */
    fun approveRequestReturnToFirstMonth(request: PoolRequest) =
        askFirstMonth(request, reconsider = true, approve = true)

    fun confirmFirstMonth(choice: FirstMonthChoice) {
        val ask = _state.value.firstMonth ?: return
        // Works only while a first-month dialog is open. It turns busy and clears its previous
        // error.
        _state.update { it.copy(firstMonth = ask.copy(busy = true, error = null)) }
        // For a card target, the current ticket is passed unchanged, so closeFirstMonth or a new
        // ask can still make it stale.
        val ticket = firstMonthTicket
        when (val target = ask.target) {
            is FirstMonthTarget.Card -> viewModelScope.launch { issueCardFirstMonth(ticket, target, choice) }
            is FirstMonthTarget.Approve -> {
                // For an approval, the ticket is bumped and the dialog closed immediately. The
                // approval then runs without the dialog, and its outcome arrives through messages,
                // errors or the twin retry.
                firstMonthTicket++
                _state.update { it.copy(firstMonth = null) }
                viewModelScope.launch { approveWith(target, choice) }
            }
        }
    }

    fun closeFirstMonth() {
        // Bumping the ticket makes any ticket held by a running ask stale before the dialog is
        // removed.
        firstMonthTicket++
        _state.update { it.copy(firstMonth = null) }
    }

    /** Одобрить без шага первого месяца (старый сервер или повтор). */
    internal suspend fun approveAsBefore(target: FirstMonthTarget.Approve) {
        // The old-server prompt is cleared first, so a retry cannot be started twice from the same
        // prompt.
        _state.update { it.copy(firstMonthOldServer = null) }
        approveWith(target, null)
    }

    fun retryOldServer() {
        val target = _state.value.firstMonthOldServer ?: return
        viewModelScope.launch { approveAsBefore(target) }
    }

    fun closeOldServer() {
        _state.update { it.copy(firstMonthOldServer = null) }
    }

    private suspend fun approveWith(target: FirstMonthTarget.Approve, choice: FirstMonthChoice?) {
        val request = target.request
        // Coach-submitted requests go through the coach approval task. All others go through
        // decideRequest with an empty note and no amount or split.
        if (request.byCoach) {
            ApproveCoachRequestTask(choice, this, request, target.familyUserId, target.twin)()
        } else {
            decideRequest(true, choice, request, "", target.twin, null, null)
        }
    }

    fun closeFirstMonthFailed() {
        _state.update { it.copy(firstMonthFailed = null) }
    }

    // ── входящие: заявки ────────────────────────────────────────────────────

    fun decide(
        request: PoolRequest,
        approve: Boolean,
        note: String = "",
        twin: String? = null,
        amount: Int? = null,
        split: DisputeAgreement? = null,
    ) {
        // Decisions made here never carry a first-month choice.
        viewModelScope.launch { decideRequest(approve, null, request, note, twin, amount, split) }
    }

    /** Это тот же ребёнок: заявка отклоняется, карточка из неё уходит в архив. */
    fun markSameChild(request: PoolRequest, twin: TwinCandidate) = requestAction("Заявка закрыта: это тот же ребёнок") {
        api.sameChild(request.id, twin.athleteId)
    }

    /** Вернуть заявку родителю на исправление с пояснением. */
    fun returnRequest(request: PoolRequest, note: String) = requestAction("Вернули на исправление") {
        api.returnRequest(request.id, note.ifBlank { null })
    }

    /** Спор по квитанции: вернуть тренировки вместо денег. */
    fun makeupDispute(request: PoolRequest, lessons: Int, note: String) = requestAction("Тренировки вернули") {
        api.disputeMakeup(request.id, lessons, note.ifBlank { null })
    }

    /** Закрыть спор без изменений. */
    fun closeDispute(request: PoolRequest) = requestAction("Спор закрыт") { api.closeRequest(request.id) }

    /** Ответ на заявку об отсутствии: исход и пара слов тренеру. */
    fun answerAbsence(ask: AbsenceAnswerAsk, text: String) = requestAction("Ответ отправлен") {
        api.resolveAbsence(ask.request.id, ask.outcome, text)
    }

    /**
     * Shared tail for inbox actions: a success message, a full refresh, and an archive reload only
     * while the archive is shown.
     */
    private fun requestAction(done: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess {
                    _state.update { it.copy(message = done) }
                    refresh()
                    if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Ошибка решения: сервер нашёл возможный дубль — предлагаем повтор, иначе текст ошибки. */
    internal suspend fun decisionFailed(error: Throwable, retry: TwinRetry?) {
        // twinConflict is consulted only when a retry is possible. Without a retry, any failure is
        // shown as a plain error.
        val twinMessage = if (retry != null) error.twinConflict() else null
        if (retry != null && twinMessage != null) {
            _state.update { it.copy(twinRetry = retry.copy(message = twinMessage)) }
        } else {
            _state.update { it.copy(error = error.userMessage()) }
        }
    }

    /** Повтор: это другой ребёнок (тёзка). */
    fun approveTwinRetry() {
        val retry = _state.value.twinRetry ?: return
        _state.update { it.copy(twinRetry = null) }
        viewModelScope.launch {
            // The retry repeats the same path as the first try, with the same first-month choice,
            // note and family, but with the "different child" mark as twin.
            if (retry.request.byCoach) {
                ApproveCoachRequestTask(retry.firstMonth, this@AdminViewModel, retry.request, retry.familyUserId, TWIN_DIFFERENT_MARK)()
            } else {
                decideRequest(true, retry.firstMonth, retry.request, retry.note.orEmpty(), TWIN_DIFFERENT_MARK, null, null)
            }
        }
    }

    fun closeTwinRetry() {
        _state.update { it.copy(twinRetry = null) }
    }

    // ── входящие: справки ───────────────────────────────────────────────────

    fun markSeen(id: String) {
        // A new set is assigned each time, so the Compose state sees the change. Adding an id that
        // is already present leaves an equal set.
        seenFiles = seenFiles + id
    }

    fun openFile(id: String, title: String) {
        // The file counts as seen as soon as it is opened, even if the download fails later.
        markSeen(id)
        _state.update { it.copy(viewing = ViewedFile(id, title)) }
        viewModelScope.launch {
            // Both outcomes check that the viewer still shows this id. If another file was opened
            // or the viewer closed, the late reply is dropped.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { s -> if (s.viewing?.id != id) s else s.copy(viewing = s.viewing.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing?.id != id) it else it.copy(viewing = null, error = e.userMessage()) } }
        }
    }

    fun closeFile() {
        _state.update { it.copy(viewing = null) }
    }

    /** Решение по справке: одобрить (с выбором пересчёта) или отклонить с причиной. */
    fun reviewCertificate(certId: String, who: String, kind: String, approve: Boolean, note: String = "", resolution: String? = null) {
        viewModelScope.launch {
            runCatching {
                // The status is "approved" or "rejected". A blank note is sent as null, and
                // resolution is passed through as given.
                api.reviewCertificate(
                    certId,
                    StaffReviewRequest(if (approve) "approved" else "rejected", note = note.ifBlank { null }, resolution = resolution),
                )
            }.onSuccess {
                // The decided row is added locally to decidedNow, so it stays visible after the
                // refresh removes the certificate from the pending list.
                _state.update {
                    it.copy(
                        decidedNow = it.decidedNow + DecidedRow(who, kindTitle(kind), if (approve) "принята" else "не принята", approve),
                    )
                }
                refresh()
                if (_state.value.archiveMode) loadArchive()
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Даты больничного у справки. */
    fun setSickDates(certId: String, from: String, to: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            // onDone runs before the refresh and only on success, so a failed save leaves the
            // caller's dialog open.
            runCatching { api.setSickDates(certId, from, to) }
                .onSuccess { onDone(); refresh() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun recountCertificate(cert: StaffCertificate) {
        // The flag is set before launching, so a second tap during a recount does nothing.
        if (recountBusy) return
        recountBusy = true
        viewModelScope.launch { recountNow(cert) }
    }

    /** Сохранить выбранные ячейки пересчёта из диалога. */
    fun saveRecountCells(choice: SickCellsChoice) {
        // Needs the recount-cells dialog to be open. It sends an approval with resolution
        // "recalc", confirm set, and the chosen amounts and seen flags.
        val cells = _state.value.recountCells ?: return
        viewModelScope.launch {
            runCatching {
                submitRecount(
                    cells.cert,
                    StaffReviewRequest("approved", resolution = "recalc", confirm = true, amounts = choice.amounts, amountsSeen = choice.seen),
                    true,
                )
            }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun closeRecountCells() {
        _state.update { it.copy(recountCells = null) }
    }

    internal suspend fun submitRecount(cert: StaffCertificate, body: StaffReviewRequest, fromCells: Boolean) {
        val result = api.reviewCertificate(cert.id, body)
        // When the save came from the cells dialog, the dialog closes. The message prefers the
        // server's non-blank outcome text and otherwise names the child, or the certificate kind
        // if there is no name.
        _state.update {
            it.copy(
                recountCells = if (fromCells) null else it.recountCells,
                message = result.outcome?.takeIf { o -> o.isNotBlank() } ?: "Пересчитали: ${cert.athleteName ?: kindTitle(cert.kind)}",
            )
        }
        if (_state.value.archiveMode) loadArchive()
    }

    fun dropCertificate(cert: StaffCertificate) {
        viewModelScope.launch {
            runCatching { api.deleteCertificate(cert.id) }
                .onSuccess {
                    // The certificate is removed from the archive list locally, so it disappears
                    // before the refresh returns.
                    _state.update { it.copy(message = "Справка удалена", archiveCerts = it.archiveCerts - cert) }
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun askReopen(cert: StaffCertificate) {
        // The dialog opens at once without a preview. The preview is attached only if the dialog
        // is still open for the same certificate.
        _state.update { it.copy(reopen = ReopenAsk(cert)) }
        viewModelScope.launch {
            runCatching { api.reopenPreview(cert.id) }
                .onSuccess { p -> _state.update { it.copy(reopen = it.reopen?.takeIf { r -> r.cert.id == cert.id }?.copy(preview = p)) } }
                .onFailure { e -> _state.update { it.copy(reopen = null, error = e.userMessage()) } }
        }
    }

    fun reopenCertificate() {
        val ask = _state.value.reopen ?: return
        // The busy flag is set on the captured ask. On success the dialog stays open with the done
        // result. On failure busy is cleared and the error shown.
        _state.update { it.copy(reopen = ask.copy(busy = true)) }
        viewModelScope.launch {
            runCatching { api.reopenCertificate(ask.cert.id) }
                .onSuccess { done ->
                    _state.update { it.copy(reopen = ask.copy(busy = false, done = done)) }
                    refresh()
                    if (_state.value.archiveMode) loadArchive()
                }
                .onFailure { e -> _state.update { it.copy(reopen = ask.copy(busy = false), error = e.userMessage()) } }
        }
    }

    fun closeReopen() {
        _state.update { it.copy(reopen = null) }
    }

    // ── входящие: фильтры и архив ───────────────────────────────────────────

    fun setQueueStatus(status: String) {
        // Archive mode is sticky: any status other than "pending" or "returned" turns it on, and
        // those two do not turn it off. Example: "approved" switches to the archive and loads it;
        // "returned" afterwards still reloads the archive.
        _state.update { it.copy(queueStatus = status, archiveMode = it.archiveMode || (status != "pending" && status != "returned")) }
        if (_state.value.archiveMode) loadArchive()
    }

    fun setQueueKind(kind: String) {
        _state.update { it.copy(queueKind = kind) }
    }

    fun setQueueQuery(query: String) {
        _state.update { it.copy(queueQuery = query) }
    }

    fun setArchiveQuery(query: String) {
        _state.update { it.copy(archiveQuery = query) }
    }

    fun openArchive() {
        // "pending" has no archive view, so opening the archive switches it to "approved". Other
        // statuses are kept.
        _state.update { it.copy(archiveMode = true, queueStatus = if (it.queueStatus == "pending") "approved" else it.queueStatus) }
        loadArchive()
    }

    fun closeArchive() {
        // The running archive load is cancelled and the filter goes back to "pending", so a late
        // archive reply cannot write after closing.
        archiveJob?.cancel()
        _state.update { it.copy(archiveMode = false, queueStatus = "pending", archiveLoading = false, archiveFailed = false) }
    }

    fun searchArchive() = loadArchive()

    fun loadArchive() {
        // The query and status are read before the update, so the load uses the filters as they
        // were at call time.
        val s = _state.value
        archiveJob?.cancel()
        _state.update { it.copy(archiveLoading = true, archiveFailed = false) }
        archiveJob = viewModelScope.launch {
            runCatching {
                coroutineScope {
                    // Certificates and requests load in parallel. If either fails, both are
                    // discarded.
                    val certs = async { api.certificateArchive(s.archiveQuery.ifBlank { null }).items }
                    val requests = async { api.requestsByStatus(s.queueStatus).items }
                    certs.await() to requests.await()
                }
            }.onSuccess { (certs, requests) ->
                _state.update { it.copy(archiveCerts = certs, archiveRequests = requests, archiveLoading = false) }
            }.onFailure { e ->
                if (e is CancellationException) return@onFailure
                // A cancellation from a newer load or from closing is ignored above. Any other
                // failure marks the archive as failed and shows the error.
                _state.update { it.copy(archiveLoading = false, archiveFailed = true, error = e.userMessage()) }
            }
        }
    }

    // ── новый клиент ────────────────────────────────────────────────────────

    fun openNewClient() {
        // A fresh form starts with groups loaded without a year filter.
        _state.update { it.copy(form = NewClientForm()) }
        loadFormGroups(null)
    }

    /** Правка формы; смена года рождения перечитывает свободные группы для него. */
    internal fun editForm(edit: (NewClientForm) -> NewClientForm) {
        val before = _state.value.form ?: return
        val after = edit(before)
        _state.update { it.copy(form = after) }
        // Groups reload only when the year changes and at least one side is valid. Example: "201"
        // to "2015" loads groups for 2015; "2015" to "201" reloads with no year; "20" to "201"
        // does nothing.
        if (after.year != before.year && (after.yearValid || before.yearValid)) {
            loadFormGroups(after.year.takeIf { after.yearValid }?.toInt())
        }
    }

    private fun loadFormGroups(year: Int?) {
        formGroupsJob?.cancel()
        _state.update { it.copy(form = it.form?.copy(loadingGroups = true)) }
        formGroupsJob = viewModelScope.launch {
            // Cancellation is rethrown, so a superseded load stops here and does not overwrite
            // newer groups. Other errors are shown and leave an empty group list.
            val groups = runCatching { api.groups(year = year, free = 1).items }.getOrElse { e ->
                if (e is CancellationException) throw e
                _state.update { it.copy(error = e.userMessage()) }
                emptyList()
            }
            // The chosen group is kept only if it is still in the new list. Otherwise the
            // selection resets to null.
            _state.update { s ->
                s.copy(
                    form = s.form?.copy(
                        groups = groups,
                        loadingGroups = false,
                        groupId = s.form.groupId?.takeIf { id -> groups.any { it.id == id } },
                    ),
                )
            }
        }
    }

    fun saveClient(conflict: String? = null) {
        val form = _state.value.form ?: return
        // A save in progress blocks repeats. Earlier twin candidates are cleared before the new
        // attempt.
        if (form.saving) return
        _state.update { it.copy(form = form.copy(saving = true, twins = null)) }
        viewModelScope.launch { saveClient(conflict, form) }
    }

    /** Возможные дубли нового клиента: та же фамилия, имя, год и телефон семьи. */
    internal suspend fun clientTwins(form: NewClientForm): List<TwinCandidate> = runCatching {
        // toInt runs inside runCatching, so a non-numeric year, like any failed call, gives an
        // empty list and never blocks the save.
        api.twinCheck(form.childLast, form.childFirst, form.year.toInt(), phoneForServer(form.phone))
    }.getOrElse { emptyList() }

    fun closeClientTwins() {
        _state.update { it.copy(form = it.form?.copy(twins = null)) }
    }

    fun closeNewClient() {
        _state.update { it.copy(form = null) }
    }

    // ── абонементы ──────────────────────────────────────────────────────────

    fun openSell() {
        // Opening the sale clears the old price and any overlap question.
        _state.update { it.copy(sellOpen = true, sellPrice = null, overlap = null) }
    }

    fun closeSell() {
        // Bumping the price ticket makes any price request still in flight stale.
        priceRequest++
        _state.update { it.copy(sellOpen = false, sellPrice = null, sellPriceLoading = false, overlap = null) }
    }

    fun loadPrice(athleteId: String, months: Int, validFrom: String) {
        // Each price load takes a new ticket, so only the newest months and start-date choice can
        // set the price.
        val request = ++priceRequest
        _state.update { it.copy(sellPriceLoading = true) }
        viewModelScope.launch { loadPrice(request, athleteId, months, validFrom) }
    }

    fun sell(athleteId: String, name: String, months: Int, validFrom: String, method: String) =
        issue(IssueSubscriptionRequest(athleteId = athleteId, months = months, method = method, validFrom = validFrom), name)

    /** Пересечение с действующим абонементом подтверждено — продать с причиной. */
    fun confirmOverlap(reason: String) {
        val overlap = _state.value.overlap ?: return
        issue(overlap.request.copy(confirmOverlap = true, overlapReason = reason), overlap.name)
    }

    fun cancelOverlap() {
        _state.update { it.copy(overlap = null) }
    }

    private fun issue(request: IssueSubscriptionRequest, name: String) {
        // A sale in progress blocks repeats, including a confirmOverlap that comes too early.
        if (_state.value.selling) return
        _state.update { it.copy(selling = true) }
        viewModelScope.launch {
            runCatching { api.issueSubscription(request) }
                .onSuccess { sold ->
                    _state.update {
                        // The recorded amount is the quoted price when one was loaded, otherwise
                        // the server total cut to an Int.
                        it.copy(
                            selling = false, sellOpen = false, overlap = null,
                            sold = SoldSubscription(request.athleteId, it.sellPrice?.amount ?: sold.total.toInt(), sold.validTo),
                            message = "$name: абонемент до ${sold.validTo}",
                        )
                    }
                    if (_state.value.card?.athlete?.id == request.athleteId) openCard(request.athleteId)
                }
                .onFailure { e ->
                    val ask = if (request.confirmOverlap == true) null else e.overlapAsk()
                    // An overlap question is raised only for an unconfirmed request. A failure
                    // after confirmation is shown as a plain error, so the question cannot loop.
                    _state.update {
                        if (ask != null) it.copy(selling = false, overlap = OverlapSale(ask, request, name, fromCard = true))
                        else it.copy(selling = false, error = e.userMessage())
                    }
                }
        }
    }

    // ── группы ──────────────────────────────────────────────────────────────

    fun openGroup(group: Group) {
        // The member list is emptied and a new ticket taken, so members of a previously opened
        // group cannot appear under this one.
        val request = ++membersRequest
        _state.update { it.copy(openGroup = group, members = emptyList(), membersLoading = true, membersFailed = false) }
        viewModelScope.launch { openGroupMembers(request, group) }
    }

    fun closeGroup() {
        // Bumping the ticket drops any member load still running. The payment dialog is closed
        // too.
        membersRequest++
        _state.update { it.copy(openGroup = null, members = emptyList(), membersLoading = false, membersFailed = false, paying = null) }
    }

    fun setCapacity(capacity: Int) {
        val group = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.setGroupCapacity(group.id, capacity) }
                .onSuccess { r ->
                    val changed = group.copy(capacity = r.capacity, enrolled = r.enrolled)
                    // The server's capacity and enrolled counts replace the group in the list. The
                    // open group is replaced only if it is still the same group.
                    _state.update {
                        it.copy(
                            openGroup = changed.takeIf { _ -> it.openGroup?.id == group.id } ?: it.openGroup,
                            groups = it.groups.map { g -> if (g.id == group.id) changed else g },
                            message = "Мест в группе: ${r.capacity}",
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Число дорожек группы. */
    fun setLanes(group: Group, lanes: Int) {
        viewModelScope.launch {
            // On success, only a message is set locally. The group list comes from the refresh.
            runCatching { api.setGroupLanes(group.id, lanes) }
                .onSuccess { _state.update { it.copy(message = "Дорожек у «${group.name}»: $lanes") }; refresh() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Отчислить ребёнка из открытой группы. */
    fun expel(member: GroupMember) {
        val group = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.expel(group.id, member.id) }
                .onSuccess {
                    _state.update { it.copy(message = "${member.name} отчислен(а) из «${group.name}»") }
                    // The group is reopened to reload its members, then the lists are refreshed
                    // for the counts.
                    openGroup(group)
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun reopenGroup() {
        val group = _state.value.openGroup ?: return
        viewModelScope.launch {
            runCatching { api.reopenGroup(group.id) }
                .onSuccess { _state.update { it.copy(message = "Группа «${group.name}» снова набирает") }; refresh() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    fun removeSlot(groupId: String, slotId: String) {
        viewModelScope.launch {
            slotActionBody({
                val r = api.removeSlot(slotId)
                // The message reports calendar sessions only when some were removed. Example:
                // sessionsRemoved 3 gives "Тренировка убрана, снято из календаря: 3"; 0 gives
                // "Тренировка убрана".
                if (r.sessionsRemoved > 0) "Тренировка убрана, снято из календаря: ${r.sessionsRemoved}" else "Тренировка убрана"
            }, groupId)
        }
    }

    fun startPayment(member: GroupMember) {
        _state.update { it.copy(paying = member) }
    }

    fun cancelPayment() {
        _state.update { it.copy(paying = null) }
    }

    fun openNewGroup() {
        _state.update { it.copy(newGroup = NewGroupForm()) }
    }

    internal fun editNewGroup(edit: (NewGroupForm) -> NewGroupForm) {
        _state.update { it.copy(newGroup = it.newGroup?.let(edit)) }
    }

    fun closeNewGroup() {
        _state.update { it.copy(newGroup = null) }
    }

    fun saveNewGroup() {
        val form = _state.value.newGroup ?: return
        // Nothing is sent unless the form reports it can be saved.
        if (!form.canSave) return
        _state.update { it.copy(newGroup = form.copy(saving = true)) }
        viewModelScope.launch {
            // The name is trimmed, birth years are sorted, and a non-numeric capacity is sent as
            // null.
            runCatching {
                api.createGroup(
                    NewGroupRequest(
                        name = form.name.trim(),
                        discipline = form.discipline,
                        birthYears = form.years.sorted(),
                        coachId = form.coachId,
                        capacity = form.capacity.toIntOrNull(),
                        slots = form.slots.map { SlotRequest(weekday = it.weekday, startTime = it.time) },
                    ),
                )
            }.onSuccess {
                _state.update { it.copy(newGroup = null, message = "Группа «${form.name.trim()}» заведена") }
                refresh()
            }.onFailure { e -> _state.update { it.copy(newGroup = it.newGroup?.copy(saving = false), error = e.userMessage()) } }
        }
    }

    /** Завести тренера прямо из формы группы и сразу выбрать его. */
    fun addCoachFromGroup(surname: String, name: String, phone: String) {
        // The form's saving flag doubles as the busy state while the coach is created and the
        // staff list is re-read.
        _state.update { it.copy(newGroup = it.newGroup?.copy(saving = true)) }
        viewModelScope.launch {
            runCatching {
                // Creating the coach and re-reading staff are one runCatching, so a failure in
                // either leaves the form editable with an error.
                api.addStaff(NewStaffRequest(phone = phoneForServer(phone), lastName = surname, firstName = name, role = "coach", roles = listOf("coach")))
                api.staff().items
            }.onSuccess { staff ->
                val coaches = staff.filter { s -> "coach" in s.roles || s.currentRole == "coach" }
                // The new coach is found by comparing server-normalised phones. If no coach
                // matches, the previously chosen coach stays selected.
                val added = coaches.firstOrNull { phoneForServer(it.phone) == phoneForServer(phone) }
                _state.update {
                    it.copy(
                        staff = staff, coaches = coaches,
                        newGroup = it.newGroup?.copy(saving = false, coachId = added?.id ?: it.newGroup.coachId),
                        message = "Тренер заведён",
                    )
                }
            }.onFailure { e -> _state.update { it.copy(newGroup = it.newGroup?.copy(saving = false), error = e.userMessage()) } }
        }
    }

    // ── возможные дубли ─────────────────────────────────────────────────────

    fun loadTwinPairs() {
        val ticket = ++twinPairsTicket
        _state.update { it.copy(twinPairsLoading = true) }
        viewModelScope.launch { loadTwinPairs(ticket) }
    }

    /** «Это разные дети»: пара прячется сразу, сервер запоминает решение. */
    fun markTwinPairDifferent(pair: TwinPair) {
        // The pair is hidden before the server answers. The key is kept so the pair stays hidden
        // until a failure.
        markedDifferent += pair.key
        _state.update { it.copy(twinPairs = it.twinPairs?.filterNot { p -> p.key == pair.key }) }
        viewModelScope.launch {
            runCatching { api.twinsDifferent(pair.a.athleteId, pair.b.athleteId) }
                .onFailure { e ->
                    markedDifferent -= pair.key
                    // On failure, the key is removed and the pairs reloaded, so the hidden pair
                    // can come back.
                    _state.update { it.copy(error = e.userMessage()) }
                    loadTwinPairs()
                }
        }
    }

    fun markTwinsDifferent(pair: TwinPair) = markTwinPairDifferent(pair)

    /**
     * The mark is the shared constant from the remote layer, so retries send the same value the
     * server side defines.
     */
    private companion object {
        /** Метка повтора «это другой ребёнок» для сервера. */
        const val TWIN_DIFFERENT_MARK = ru.pelvovan.app.data.remote.TWIN_DIFFERENT
    }
}

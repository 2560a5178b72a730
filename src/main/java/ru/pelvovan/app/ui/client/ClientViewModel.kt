/*
 * Keeps the whole parent's cabinet in one ClientState flow that screens read, and each action
 * changes it only through _state.update. Most actions follow one pattern: set a busy or loading
 * flag, launch in viewModelScope, call ApiService inside runCatching, then write either a message
 * or an error text built by userMessage. refresh runs at construction and loads the children plus
 * several family lists in parallel. Narrower reload helpers then refresh one slice after an
 * action. The signup, rejoin, fix and documents flows keep their form in state, and late results
 * are applied only while the form still belongs to the same child, request or year. A signup draft
 * waits in pendingSubmit until saveDocuments sends it.
 */
package ru.pelvovan.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.UploadedFile
import ru.pelvovan.app.data.remote.userMessage
import io.ktor.client.plugins.ResponseException
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.phoneForServer
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.CertificateRequest
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.Guardian
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.GuardianAskBody
import ru.pelvovan.app.data.remote.GuardianAsked
import ru.pelvovan.app.data.remote.GuardianInvite
import ru.pelvovan.app.data.remote.GuardianInviteRequest
import ru.pelvovan.app.data.remote.MakeupRequest
import ru.pelvovan.app.data.remote.MakeupSlot
import ru.pelvovan.app.data.remote.MediaFile
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.NewRequest
import ru.pelvovan.app.data.remote.PaperRequest
import ru.pelvovan.app.data.remote.PendingReview
import ru.pelvovan.app.data.remote.RateRequest
import ru.pelvovan.app.data.remote.Visit
import ru.pelvovan.app.data.remote.WarnRequest
import ru.pelvovan.app.data.remote.acceptGuardianInvite
import ru.pelvovan.app.data.remote.answerPhotoConsent
import ru.pelvovan.app.data.remote.approveGuardianRequest
import ru.pelvovan.app.data.remote.askGuardianAccess
import ru.pelvovan.app.data.remote.cancelGuardianAsk
import ru.pelvovan.app.data.remote.cancelGuardianInvite
import ru.pelvovan.app.data.remote.certificateEstimate
import ru.pelvovan.app.data.remote.chatAck
import ru.pelvovan.app.data.remote.chatBranch
import ru.pelvovan.app.data.remote.chatBranches
import ru.pelvovan.app.data.remote.chatClearBranch
import ru.pelvovan.app.data.remote.chatSend
import ru.pelvovan.app.data.remote.declineGuardianRequest
import ru.pelvovan.app.data.remote.guardianInviteToken
import ru.pelvovan.app.data.remote.guardians
import ru.pelvovan.app.data.remote.hideMedia
import ru.pelvovan.app.data.remote.inviteGuardian
import ru.pelvovan.app.data.remote.mediaFileBytes
import ru.pelvovan.app.data.remote.mediaFileSource
import ru.pelvovan.app.data.remote.mediaList
import ru.pelvovan.app.data.remote.removeGuardian
import ru.pelvovan.app.data.remote.renewGuardianAsk
import ru.pelvovan.app.data.remote.secondParentAsk
import ru.pelvovan.app.ui.common.StartChoice
import ru.pelvovan.app.ui.common.StartPlanLoader

/**
 * Кабинет родителя: дети, расписание, заявки, квитанции, справки, чаты, второй родитель,
 * мероприятия, успехи, фото от тренера. Все вызовы API — отсюда; экраны читают [state].
 */
class ClientViewModel(internal val api: ApiService) : ViewModel() {
    /**
     * Every write goes through update, which reapplies its lambda to the latest value. Coroutines
     * finishing in any order therefore change only the fields they copy and keep the rest.
     */
    internal val _state = MutableStateFlow(ClientState())
    /**
     * Read-only view for screens; they never write state directly.
     */
    val state: StateFlow<ClientState> = _state.asStateFlow()

    /** Запрос согласия на съёмку показывается один раз за жизнь модели. */
    internal var photoConsentAsked = false

    /** Календари старта: заявка на запись, исправление заявки, повторная запись. */
    internal val fixStarts = StartPlanLoader(viewModelScope, api)
    /**
     * Each form has its own loader, so cancelling one calendar (for example in closeSignup) leaves
     * a rejoin or fix calendar running.
     */
    private val signupStarts = StartPlanLoader(viewModelScope, api)
    private val rejoinStarts = StartPlanLoader(viewModelScope, api)

    /** Заявка на запись, которая уйдёт администратору после сохранения анкеты. */
    private var pendingSubmit: String? = null

    /**
     * Loading starts as soon as the model exists, so the first screen already sees loading = true.
     */
    init {
        refresh()
    }

    // ── Общая загрузка ──

    /** Дети, посещения, заявки, второй родитель, отзывы и сведения по каждому ребёнку. */
    fun refresh() {
        // The old error is cleared up front, so a failed earlier refresh does not linger while the
        // new one runs.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Only the children call is unwrapped, so only its failure fails the whole refresh.
            // Every other call here falls back on its own. Inside coroutineScope, an exception
            // from athletes cancels the sibling loads before the outer runCatching catches it.
            runCatching {
                coroutineScope {
                    val athletes = async { api.athletes().items }
                    // Visits, requests and reviews fall back to an empty list. Guardians and
                    // family receipts fall back to null instead, which the copy below treats
                    // differently.
                    val visits = async { runCatching { api.myVisits().items }.getOrDefault(emptyList()) }
                    val requests = async { runCatching { api.myRequests().items }.getOrDefault(emptyList()) }
                    val guardians = async { runCatching { api.guardians() }.getOrNull() }
                    val reviews = async { runCatching { api.pendingReviews().items }.getOrDefault(emptyList()) }
                    val receipts = async { runCatching { api.familyReceipts().items }.getOrNull() }
                    // The children list is awaited first because per-child info is built from it,
                    // while the other loads keep running.
                    val list = athletes.await()
                    // Info is gathered before the single state write, so athletes and info reach
                    // the screen together and never mismatch.
                    val info = loadInfoMap(list)
                    // Selection is kept by id, so the fresh object replaces the old one. Example:
                    // if "b" was selected and is still listed, the new "b" is used; if "b" is
                    // gone, the first child is selected; an empty list gives null. A null
                    // guardians result keeps the previous guardians.
                    _state.update { s ->
                        s.copy(
                            loading = false,
                            refreshFailed = false,
                            athletes = list,
                            selected = list.firstOrNull { it.id == s.selected?.id } ?: list.firstOrNull(),
                            visits = visits.await(),
                            requests = requests.await(),
                            guardians = guardians.await() ?: s.guardians,
                            pendingReviews = reviews.await(),
                            receiptsOfFamily = receipts.await(),
                            info = info,
                        )
                    }
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, refreshFailed = true, error = e.userMessage()) }
            }
            // Runs after success and failure alike. After a failure, the consent check and history
            // use whatever children state already held.
            askPhotoConsent()
            _state.value.selected?.let { loadHistory(it) }
        }
    }

    /** Только список детей: после ответа о съёмке и после решений по второму родителю. */
    internal suspend fun reloadAthletes() {
        // A failure leaves the current list untouched without an error. On success the selection
        // follows the same rule as in refresh: same id if still present, else the first child.
        runCatching { api.athletes().items }.onSuccess { list ->
            _state.update { s ->
                s.copy(athletes = list, selected = list.firstOrNull { it.id == s.selected?.id } ?: list.firstOrNull())
            }
        }
    }

    /** Квитанции, статусы месяцев, перерасчёт, справки и восстановления одного ребёнка. */
    internal suspend fun loadAthleteInfo(athlete: Athlete): AthleteInfo = coroutineScope {
        // The four loads run concurrently, and the AthleteInfo is assembled once all of them have
        // finished.
        val receipts = async { loadReceipts(athlete) }
        val recalc = async { recalcAthleteOffers(athlete) }
        val certificates = async { loadCertificates(athlete) }
        val makeup = async { loadMakeupCredits(athlete) }
        val r = receipts.await()
        val certs = certificates.await()
        // recalc is kept only when it has items, so an empty offer becomes null. certPending is
        // true when at least one certificate has status "pending".
        AthleteInfo(
            receipts = r.items,
            months = r.months,
            recalc = recalc.await()?.takeIf { it.items.isNotEmpty() },
            certPending = certs.any { it.status == "pending" },
            certificates = certs,
            makeupCredits = makeup.await(),
        )
    }

    /**
     * Does nothing if the child is no longer in the list, for example after the child was removed.
     */
    private suspend fun reloadInfo(athleteId: String) {
        val athlete = _state.value.athletes.firstOrNull { it.id == athleteId } ?: return
        val info = loadAthleteInfo(athlete)
        // Adding a pair to the map replaces only this child's entry and leaves the other
        // children's info as it was.
        _state.update { it.copy(info = it.info + (athleteId to info)) }
    }

    /**
     * A failure keeps the current requests silently, as in reloadGuardians.
     */
    private suspend fun reloadRequests() {
        runCatching { api.myRequests().items }.onSuccess { list -> _state.update { it.copy(requests = list) } }
    }

    private suspend fun reloadGuardians() {
        runCatching { api.guardians() }.onSuccess { g -> _state.update { it.copy(guardians = g) } }
    }

    fun select(athlete: Athlete) {
        // History is emptied first, so the previous child's visits do not show while the new
        // history loads.
        _state.update { it.copy(selected = athlete, history = emptyList()) }
        viewModelScope.launch { loadHistory(athlete) }
    }

    private suspend fun loadHistory(athlete: Athlete) {
        // A response is applied only while that child is still selected. Example: select A, then B
        // quickly; if A's history arrives last, it is dropped.
        runCatching { api.history(athlete.id).items }.onSuccess { items ->
            _state.update { if (it.selected?.id == athlete.id) it.copy(history = items) else it }
        }
    }

    /** Убрать показанный тост: сперва итог, затем ошибку. */
    fun dismissMessage() = _state.update { if (it.message != null) it.copy(message = null) else it.copy(error = null) }

    // ── Файлы ──

    fun openFile(id: String, title: String = "Квитанция") {
        // The file id doubles as the viewer id. A null viewingPostId marks the view as not coming
        // from a coach post.
        _state.update { it.copy(viewing = ViewedFile(id, title), viewingPostId = null) }
        viewModelScope.launch {
            // The response is a pair of bytes and MIME type. Both branches act only while the
            // viewer still shows this id, so a late response is ignored after the viewer was
            // closed or switched. A failure closes the viewer and shows the error.
            runCatching { api.fileBytes(id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing?.id != id) it else it.copy(viewing = it.viewing.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing?.id != id) it else it.copy(viewing = null, error = e.userMessage()) } }
        }
    }

    fun closeFile() = _state.update { it.copy(viewing = null, viewingPostId = null) }

    /** Печатный документ по анкете (договор, согласие) — в просмотрщике. */
    fun openDocument(athleteId: String, kind: String, title: String) {
        // The document kind is used as the viewer id, and the same id check as in openFile guards
        // the response.
        _state.update { it.copy(viewing = ViewedFile(kind, title), viewingPostId = null) }
        viewModelScope.launch {
            runCatching { api.documentBytes(athleteId, kind) }
                .onSuccess { (bytes, mime) ->
                    _state.update { if (it.viewing?.id != kind) it else it.copy(viewing = it.viewing.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { if (it.viewing?.id != kind) it else it.copy(viewing = null, error = e.userMessage()) } }
        }
    }

    // ── Расписание, опоздания и пропуски ──

    /** «Опаздываю на N минут»: текст подтверждения приходит из [late]. */
    fun warnLate(visit: Visit, minutes: Int) = warnWith(visit) { late(minutes, visit) }

    /** «Не придёт»: тренер увидит пропуск заранее. */
    fun warnAbsent(visit: Visit, reason: String?) = warnWith(visit) {
        // The reason is trimmed, and a blank reason is sent as null. The returnedToBalance flag in
        // the reply adds a sentence telling the parent the lesson can be made up.
        val w = api.warn(visit.bookingId, WarnRequest("absent", reason = reason?.trim()?.takeIf { it.isNotEmpty() }))
        "Тренер предупреждён: ${visit.athleteName} не придёт." +
            if (w.returnedToBalance) " Занятие вернулось на баланс — его можно восстановить." else ""
    }

    /** Снять «Не придёт» или опоздание. */
    fun unwarn(visit: Visit) = warnWith(visit) {
        // When the server reports makeupRevoked, the message also says the make-up credit for this
        // absence was taken back.
        val w = api.unwarn(visit.bookingId)
        "Отметка снята, ${visit.athleteName} снова записан(а)." +
            if (w.makeupRevoked) " Восстановление за этот пропуск снято с баланса." else ""
    }

    /**
     * Busy state is kept per booking in the warnBusy set, so different visits can be warned at
     * once, but a second tap on the same booking is ignored until the first finishes.
     */
    private fun warnWith(visit: Visit, call: suspend () -> String) {
        if (visit.bookingId in _state.value.warnBusy) return
        _state.update { it.copy(warnBusy = it.warnBusy + visit.bookingId) }
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess { text -> _state.update { it.copy(message = text) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // Visits are reloaded after success and failure alike, so the list shows the server's
            // current marks either way.
            runCatching { api.myVisits().items }.onSuccess { list -> _state.update { it.copy(visits = list) } }
            // The booking is unlocked only after the visits reload, so its buttons return together
            // with the updated status.
            _state.update { it.copy(warnBusy = it.warnBusy - visit.bookingId) }
            // Warnings can change the balance and make-up credits, so the child's info is
            // refreshed last.
            reloadInfo(visit.athleteId)
        }
    }

    /**
     * Same as loadMakeupSlots for the given child's id.
     */
    fun loadSlots(athlete: Athlete) = loadMakeupSlots(athlete.id)

    fun loadMakeupSlots(athleteId: String) {
        // Old slots are cleared first, so another child's slots are never offered. On failure the
        // list stays empty and an error is shown.
        _state.update { it.copy(makeupSlots = emptyList()) }
        viewModelScope.launch {
            runCatching { api.makeupSlots(athleteId).items }
                .onSuccess { items -> _state.update { it.copy(makeupSlots = items) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Записать на восстановление в выбранную тренировку. */
    fun bookMakeup(athleteId: String, slot: MakeupSlot, onDone: () -> Unit) {
        // One flag for all children, so only one make-up booking can be in flight.
        if (_state.value.makeupBooking) return
        _state.update { it.copy(makeupBooking = true) }
        viewModelScope.launch {
            runCatching { api.bookMakeup(MakeupRequest(athleteId, slot.sessionId)) }
                .onSuccess {
                    _state.update {
                        it.copy(makeupBooking = false, makeupSlots = emptyList(),
                            message = "Записали на ${formatDayTime(slot.startsAt)}, «${slot.groupName}».")
                    }
                    // onDone runs before the full refresh. The refresh reloads visits and info,
                    // where the new booking and the spent credit appear.
                    onDone()
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(makeupBooking = false, error = e.userMessage()) } }
        }
    }

    /** Оценка тренировки. */
    fun rate(review: PendingReview, rating: Int, text: String) {
        viewModelScope.launch {
            // Blank text is sent as null.
            runCatching { api.createReview(RateRequest(review.sessionId, review.athleteId, rating, text.trim().ifBlank { null })) }
                .onSuccess {
                    _state.update { s ->
                        s.copy(
                            pendingReviews = s.pendingReviews.filterNot { it.sessionId == review.sessionId && it.athleteId == review.athleteId },
                            message = "Спасибо! Оценку увидит бассейн.",
                        )
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    // ── Уведомления ──

    fun loadNotifications() {
        _state.update { it.copy(notificationsLoading = true) }
        viewModelScope.launch {
            // At most the 100 newest notifications are asked for, as the argument passed to the
            // API.
            runCatching { api.notifications(100).items }
                .onSuccess { items -> _state.update { it.copy(notificationsLoading = false, notifications = items) } }
                .onFailure { e -> _state.update { it.copy(notificationsLoading = false, error = e.userMessage()) } }
        }
    }

    /** Отмечает всё прочитанным на сервере и сразу в списке. */
    fun markMessagesRead() {
        viewModelScope.launch {
            runCatching { api.markNotificationsRead() }.onSuccess {
                // Instant.toString gives an ISO-8601 string, used as the local read time until the
                // next load. Entries that already have readAt keep their server value.
                val now = Clock.System.now().toString()
                _state.update { s -> s.copy(notifications = s.notifications.map { n -> if (n.readAt == null) n.copy(readAt = now) else n }) }
            }
        }
    }

    fun removeNotification(id: Long) {
        viewModelScope.launch {
            // The server takes the id as a string. The entry is removed locally only after the
            // server confirms.
            runCatching { api.removeNotification(id.toString()) }
                .onSuccess { _state.update { s -> s.copy(notifications = s.notifications.filterNot { it.id == id }) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /**
     * The one-shot flags fileSent, askSent and chatSent are reset by these three methods once the
     * screen has reacted to them.
     */
    fun sendingSeen() = _state.update { it.copy(fileSent = false) }

    fun askSeen() = _state.update { it.copy(askSent = false) }

    fun chatSeen() = _state.update { it.copy(chatSent = false) }

    // ── Справки ──

    fun estimateCertificate(athleteId: String, from: String, to: String?) {
        // A failed estimate is ignored, and any earlier estimate stays shown.
        viewModelScope.launch {
            runCatching { api.certificateEstimate(athleteId, from, to) }
                .onSuccess { e -> _state.update { it.copy(certEstimate = e) } }
        }
    }

    fun clearEstimate() = _state.update { it.copy(certEstimate = null) }

    /** Скан справки уходит файлом, затем справка — с датами к нему. */
    fun uploadCertificateFile(
        athlete: Athlete,
        kind: String,
        from: String?,
        to: String?,
        file: PickedFile,
        analysisDate: String?,
    ) {
        // ask also sets sendingFile, so an upload is refused while a question with an attachment
        // is still sending.
        if (_state.value.sendingFile) return
        _state.update { it.copy(sendingFile = true) }
        viewModelScope.launch {
            runCatching {
                // The scan goes first because the certificate needs its attachment id. If the
                // upload throws, no certificate is created and the error is shown.
                val uploaded = api.uploadFile(shrinkOffMain(file), "certificate")
                api.uploadCertificate(
                    CertificateRequest(
                        athleteId = athlete.id, kind = kind, attachmentId = uploaded.id,
                        issuedOn = analysisDate, absentFrom = from, absentTo = to,
                    ),
                )
            }.onSuccess {
                // The estimate is cleared because it belonged to the dates just submitted.
                _state.update {
                    it.copy(sendingFile = false, fileSent = true, certEstimate = null,
                        message = "Справка отправлена. Администратор проверит её и ответит уведомлением.")
                }
                // Info is reloaded for certificates and certPending, and the children are reloaded
                // after it.
                reloadInfo(athlete.id)
                reloadAthletes()
            }.onFailure { e -> _state.update { it.copy(sendingFile = false, error = e.userMessage()) } }
        }
    }

    // ── Чаты ──

    /** Переписка с бассейном (вопросы администратору). */
    fun loadChat() {
        // Failures are silent; the previous chat list stays. Image previews are then requested for
        // attachments not yet cached.
        viewModelScope.launch {
            runCatching { api.chat() }.onSuccess { r ->
                _state.update { it.copy(chat = r.items) }
                loadImagesOf(r.items)
            }
        }
    }

    fun loadChatBranches() {
        // Branch errors go to their own field, not the shared toast error, so the branch list can
        // show its own retry state.
        _state.update { it.copy(chatBranchesLoading = true, chatBranchesError = null) }
        viewModelScope.launch {
            runCatching { api.chatBranches().items }
                .onSuccess { items -> _state.update { it.copy(chatBranchesLoading = false, chatBranches = items) } }
                .onFailure { e -> _state.update { it.copy(chatBranchesLoading = false, chatBranchesError = e.userMessage()) } }
        }
    }

    /** Открыть ветку: с бассейном ("office") или с тренером ребёнка ("coach"). */
    fun openChat(kind: String, athleteId: String?) {
        // The feed is emptied and its flags reset before loading, so the previous branch's
        // messages never show under the new header.
        _state.update {
            it.copy(chatKind = kind, chatAthleteId = athleteId, chatFeed = emptyList(), chatFeedCleared = false, chatFeedError = null)
        }
        loadChatFeed()
    }

    fun loadChatFeed() {
        // The branch is captured before launching. The page is applied only if the same branch is
        // still open; a branch switched during the request keeps its own feed.
        val kind = _state.value.chatKind
        val athleteId = _state.value.chatAthleteId
        _state.update { it.copy(chatFeedLoading = true, chatFeedError = null) }
        viewModelScope.launch {
            runCatching { api.chatBranch(kind, athleteId) }
                .onSuccess { page ->
                    _state.update {
                        if (it.chatKind != kind || it.chatAthleteId != athleteId) it
                        else it.copy(chatFeedLoading = false, chatFeed = page.items, chatFeedCleared = page.cleared)
                    }
                    // After the feed is read, branches are fetched again so their unread counters
                    // match.
                    loadImagesOf(page.items)
                    // Прочитанное в ветке меняет счётчик «Новые ответы».
                    runCatching { api.chatBranches().items }.onSuccess { b -> _state.update { it.copy(chatBranches = b) } }
                }
                .onFailure { e -> _state.update { it.copy(chatFeedLoading = false, chatFeedError = e.userMessage()) } }
        }
    }

    /** Сообщение в открытую ветку; с файлом — через вопрос администратору с вложением. */
    fun sendChat(text: String, file: PickedFile?) {
        // One snapshot supplies the branch and child for the whole send, even if the branch
        // changes meanwhile.
        val s = _state.value
        if (s.chatSending) return
        // In the office branch a message with a file is sent through ask with the "other" topic.
        // Otherwise chatSend receives only the text.
        if (file != null && s.chatKind == "office") {
            ask(file, text, ChatTopic.Other.key)
            return
        }
        // chatSending is shared with writeToCoach, so only one outgoing chat message is in flight
        // at a time.
        _state.update { it.copy(chatSending = true) }
        viewModelScope.launch {
            runCatching { api.chatSend(s.chatKind, text, s.chatAthleteId) }
                .onSuccess {
                    _state.update { it.copy(chatSending = false, chatSent = true) }
                    loadChatFeed()
                }
                .onFailure { e -> _state.update { it.copy(chatSending = false, error = e.userMessage()) } }
        }
    }

    /** Написать тренеру ребёнка (в том числе в ответ на комментарий к тренировке). */
    fun writeToCoach(athleteId: String, text: String, sessionId: String?, bookingId: String?) {
        if (_state.value.chatSending) return
        _state.update { it.copy(chatSending = true) }
        viewModelScope.launch {
            runCatching { api.chatSend("coach", text, athleteId, sessionId, bookingId) }
                .onSuccess {
                    _state.update { it.copy(chatSending = false, chatSent = true, message = "Сообщение ушло тренеру.") }
                    // The feed is reloaded only if the coach branch of this same child is the one
                    // open.
                    if (_state.value.chatKind == "coach" && _state.value.chatAthleteId == athleteId) loadChatFeed()
                }
                .onFailure { e -> _state.update { it.copy(chatSending = false, error = e.userMessage()) } }
        }
    }

    /** Убрать переписку ветки у себя. */
    fun clearChat() {
        val s = _state.value
        viewModelScope.launch {
            // The branch captured at call time is cleared, even if another branch is opened before
            // the reply. r.hidden is the count the server reports. Branches are reloaded
            // afterwards to update their counters.
            runCatching { api.chatClearBranch(s.chatKind, s.chatAthleteId) }
                .onSuccess { r ->
                    _state.update { it.copy(chatFeed = emptyList(), chatFeedCleared = true, message = "Убрано сообщений: ${r.hidden}.") }
                    loadChatBranches()
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** «Понятно» на сообщение бассейна. */
    fun ackChat(message: ChatMessage) {
        // The guard is kept per message, so different messages can be acknowledged at the same
        // time.
        if (message.id in _state.value.chatAckBusy) return
        _state.update { it.copy(chatAckBusy = it.chatAckBusy + message.id) }
        viewModelScope.launch {
            runCatching { api.chatAck(message.id) }
                .onSuccess { loadChatFeed() }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // loadChatFeed only launches its own coroutine, so the message is unlocked here on
            // both outcomes, possibly before the refreshed feed arrives.
            _state.update { it.copy(chatAckBusy = it.chatAckBusy - message.id) }
        }
    }

    private fun loadImagesOf(messages: List<ChatMessage>) {
        // Attachment ids already in chatImages are skipped.
        messages.mapNotNull { it.attachmentId }.filter { it !in _state.value.chatImages }.forEach(::loadChatImage)
    }

    /** Превью картинки-вложения; файлы, которые не картинка, остаются без превью. */
    fun loadChatImage(id: String) {
        viewModelScope.launch {
            // Only the bytes of the pair are decoded. A failure adds no entry, so the next
            // loadImagesOf for that message tries the same id again.
            runCatching { decodeChatBitmap(api.fileBytes(id).first) }
                .onSuccess { bmp -> _state.update { it.copy(chatImages = it.chatImages + (id to bmp)) } }
        }
    }

    // ── Мероприятия ──

    fun loadEvents() {
        _state.update { it.copy(eventsLoading = true) }
        viewModelScope.launch {
            runCatching { api.events().items }
                .onSuccess { items ->
                    _state.update { it.copy(eventsLoading = false, events = items) }
                    // Cover ids are deduplicated and filtered against covers already loaded, so
                    // each new cover is requested once per call.
                    val missing = items.mapNotNull { it.coverId }.distinct().filter { it !in _state.value.eventCovers }
                    loadEventCovers(missing)
                }
                .onFailure { e -> _state.update { it.copy(eventsLoading = false, error = e.userMessage()) } }
        }
    }

    /**
     * Both event actions go through eventCall with their own success text.
     */
    fun signUpForEvent(eventId: String, athleteId: String) = eventCall("Записали. Взнос и подробности — в карточке мероприятия.") {
        api.signUpForEvent(eventId, athleteId)
    }

    fun cancelEventSignup(eventId: String, athleteId: String) = eventCall("Запись отменена.") {
        api.cancelEventSignup(eventId, athleteId)
    }

    /**
     * On success the message is shown, then events are reloaded for the updated signup state. A
     * failed reload is silent and keeps the current list.
     */
    private fun eventCall(done: String, call: suspend () -> Unit) {
        viewModelScope.launch {
            runCatching { call() }
                .onSuccess {
                    _state.update { it.copy(message = done) }
                    runCatching { api.events().items }.onSuccess { items -> _state.update { it.copy(events = items) } }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    // ── Успехи ──

    fun loadAwards() {
        // Awards belong to the selected child, or to the first child when none is selected. With
        // no children, nothing changes, not even the loading flag.
        val athlete = _state.value.selected ?: _state.value.athletes.firstOrNull() ?: return
        _state.update { it.copy(awardsLoading = true, awardsFailed = false) }
        viewModelScope.launch {
            runCatching { api.awards(athlete.id) }
                .onSuccess { a -> _state.update { it.copy(awardsLoading = false, awards = a) } }
                .onFailure { _state.update { it.copy(awardsLoading = false, awardsFailed = true) } }
            // The hall list loads after the awards whatever their outcome. Its failure is silent.
            runCatching { api.hall().items }.onSuccess { h -> _state.update { it.copy(hall = h) } }
        }
    }

    // ── Квитанции ──

    /** Оспорить квитанцию: заявка администратору с комментарием. */
    fun disputeReceipt(athleteId: String, period: String, comment: String) = requestCall(
        NewRequest(kind = "receipt_dispute", athleteId = athleteId, period = period, comment = comment.trim()),
        "Квитанция оспорена. Администратор ответит в приложении.",
    )

    /** Просьба убрать ребёнка из списка. */
    fun removeChild(athlete: Athlete) = requestCall(
        NewRequest(kind = "athlete_remove", athleteId = athlete.id),
        "Просьба ушла администратору.",
    )

    /**
     * busy is shared with submitRejoin and sendSignup, so one request action runs at a time.
     */
    private fun requestCall(body: NewRequest, done: String, onDone: () -> Unit = {}) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching {
                val created = api.createRequest(body)
                // If the server returns the request as a draft, it is submitted right away. Any
                // other status is taken as already sent.
                if (created.status == "draft") api.submitRequest(created.id)
            }.onSuccess {
                _state.update { it.copy(busy = false, message = done) }
                // Requests are reloaded before onDone, so the caller's next screen sees the new
                // request.
                reloadRequests()
                onDone()
            }.onFailure { e -> _state.update { it.copy(busy = false, error = e.userMessage()) } }
        }
    }

    // ── Перевод и повторная запись ──

    /** Группы со свободными местами, кроме текущих групп ребёнка. */
    fun loadTransferGroups(athlete: Athlete) {
        _state.update { it.copy(loadingTransfer = true, transferGroups = emptyList()) }
        viewModelScope.launch {
            // Ids of the child's current groups, used to leave them out of the offers.
            val mine = athlete.groups.orEmpty().map { it.id }.toSet()
            // The year comes from birthYear, or else from the first four characters of birthDate.
            // Example: "2015-03-07" gives 2015; unparseable text gives null. free = 1 is passed to
            // ask for groups with free places.
            runCatching { api.groups(free = 1, year = athlete.birthYear ?: athlete.birthDate?.take(4)?.toIntOrNull()).items }
                .onSuccess { items -> _state.update { it.copy(loadingTransfer = false, transferGroups = items.filter { g -> g.id !in mine }) } }
                .onFailure { e -> _state.update { it.copy(loadingTransfer = false, error = e.userMessage()) } }
        }
    }

    /**
     * A blank reason is sent as null.
     */
    fun createTransferRequest(athlete: Athlete, groupId: String, reason: String) = requestCall(
        NewRequest(kind = "transfer", groupId = groupId, athleteId = athlete.id, comment = reason.trim().ifBlank { null }),
        "Заявка на перевод отправлена. Администратор ответит в чате.",
    )

    /** Форма повторной записи; анкета подгружается для проверки. */
    fun openRejoin(athlete: Athlete) {
        // Reopening for the same child keeps the open form and what was already entered.
        if (_state.value.rejoin?.athleteId == athlete.id) return
        // Any calendar load from an earlier form is stopped before the new form replaces it.
        rejoinStarts.cancel()
        _state.update { it.copy(rejoin = RejoinForm(athlete.id)) }
        viewModelScope.launch {
            // A failed anketa fetch gives an empty map. The data is attached only if the form is
            // still for this child.
            val data = runCatching { api.documents(athlete.id).data }.getOrDefault(emptyMap())
            _state.update { s -> s.copy(rejoin = s.rejoin?.takeIf { it.athleteId == athlete.id }?.copy(anketa = data)) }
        }
    }

    fun closeRejoin() {
        // The calendar is cancelled so a late load cannot write into a closed form.
        rejoinStarts.cancel()
        _state.update { it.copy(rejoin = null) }
    }

    fun rejoinGroup(groupId: String?) {
        // A new group resets the start choice and any form error. The calendar then reloads with
        // no date picked.
        _state.update { s -> s.copy(rejoin = s.rejoin?.copy(groupId = groupId, start = StartChoice(), error = null)) }
        loadRejoinStart("")
    }

    /**
     * Picking a date reloads the calendar around that date through loadRejoinStart.
     */
    fun pickRejoinStart(iso: String) = loadRejoinStart(iso)

    /**
     * A retry reuses the date already picked, or loads with no date.
     */
    fun retryRejoinStart() = loadRejoinStart(_state.value.rejoin?.start?.date.orEmpty())

    private fun loadRejoinStart(date: String) {
        // No-op when no rejoin form is open.
        val form = _state.value.rejoin ?: return
        // The birth year comes from the child in the list and is null if the child is not found.
        val year = _state.value.athletes.firstOrNull { it.id == form.athleteId }?.birthYear
        // The loader hands back a change function for StartChoice. It is applied only while the
        // rejoin form is for this same child.
        rejoinStarts.load(form.groupId, date, year, { change ->
            _state.update { s -> s.copy(rejoin = s.rejoin?.takeIf { it.athleteId == form.athleteId }?.let { it.copy(start = change(it.start)) }) }
        })
        // A non-blank date is written into the form after the load starts, so the picked date
        // shows immediately.
        if (date.isNotBlank()) _state.update { s -> s.copy(rejoin = s.rejoin?.copy(start = s.rejoin.start.copy(date = date))) }
    }

    /**
     * Stores the parent's confirmation that the anketa is correct; submitRejoin requires it.
     */
    fun checkRejoinAnketa(checked: Boolean) = _state.update { s -> s.copy(rejoin = s.rejoin?.copy(anketaChecked = checked)) }

    fun submitRejoin(comment: String, onDone: () -> Unit) {
        val form = _state.value.rejoin ?: return
        if (_state.value.busy) return
        // The missing confirmation is reported inside the form, not as a toast, and no request is
        // made.
        if (!form.anketaChecked) {
            _state.update { s -> s.copy(rejoin = s.rejoin?.copy(error = "Проверьте анкету и отметьте, что данные в ней верны.")) }
            return
        }
        // The form's own error is cleared together with setting busy, so an old message does not
        // stay during the send.
        _state.update { s -> s.copy(busy = true, rejoin = s.rejoin?.copy(error = null)) }
        viewModelScope.launch {
            runCatching {
                val created = api.createRequest(
                    NewRequest(
                        kind = "rejoin", groupId = form.groupId, athleteId = form.athleteId,
                        comment = comment.trim().ifBlank { null }, startDate = form.start.toSend, anketaChecked = true,
                    ),
                )
                // Same draft rule as in requestCall.
                if (created.status == "draft") api.submitRequest(created.id)
            }.onSuccess {
                // The calendar is cancelled and the form closed only after success.
                rejoinStarts.cancel()
                _state.update { it.copy(busy = false, rejoin = null, message = "Заявка на зачисление отправлена. Администратор ответит в чате.") }
                reloadRequests()
                onDone()
            }.onFailure { e ->
                val msg = e.userMessage()
                // Failures stay inside the form, so the parent can correct it and send again.
                _state.update { s -> s.copy(busy = false, rejoin = s.rejoin?.copy(error = msg)) }
            }
        }
    }

    // ── Запись ребёнка ──

    fun openSignup() {
        // A fresh empty form each time, with any earlier calendar stopped and the global error
        // cleared.
        signupStarts.cancel()
        _state.update { it.copy(signup = SignupForm(), error = null) }
    }

    fun closeSignup() {
        // The calendar is cancelled so a late load cannot write into a closed form.
        signupStarts.cancel()
        _state.update { it.copy(signup = null) }
    }

    /** Правка формы; новый год рождения подбирает группы, новая группа — календарь старта. */
    fun editSignup(change: (SignupForm) -> SignupForm) {
        // No-op without an open signup form. The change is applied to the current form, then
        // compared with it.
        val before = _state.value.signup ?: return
        val after = change(before)
        // A year change drops groups, group, start and match, because they depend on the year.
        val yearChanged = after.year != before.year
        _state.update {
            it.copy(signup = if (yearChanged) after.copy(groups = emptyList(), groupId = null, start = StartChoice(), match = null) else after)
        }
        // Groups load only for a valid year, so a half-typed year leaves the list empty.
        if (yearChanged && after.yearValid) loadSignupGroups(after.year)
        // A year change has already cleared the group, so the calendar reloads only for a group
        // picked within the same year.
        if (!yearChanged && after.groupId != before.groupId) loadSignupStart("")
        // Editing a name or the birth date drops an earlier second-parent match found for the old
        // data.
        if (after.lastName != before.lastName || after.firstName != before.firstName || after.birthDate != before.birthDate) {
            _state.update { s -> s.copy(signup = s.signup?.copy(match = null)) }
        }
    }

    /**
     * Sets the groups loading flag, then fetches the groups for this year.
     */
    private fun loadSignupGroups(year: String) {
        _state.update { s -> s.copy(signup = s.signup?.copy(loadingGroups = true)) }
        viewModelScope.launch {
            // A year that does not parse throws inside runCatching and ends up as the error. Only
            // active groups are offered.
            val groups = runCatching { api.groups(year = year.toInt()).items.filter { it.active } }
            _state.update { s ->
                val f = s.signup?.takeIf { it.year == year } ?: return@update s
                // On failure the list is empty and the error is set. On success the existing error
                // stays.
                s.copy(
                    signup = f.copy(loadingGroups = false, groups = groups.getOrDefault(emptyList())),
                    error = groups.exceptionOrNull()?.userMessage() ?: s.error,
                )
            }
        }
    }

    /**
     * Picking a date reloads the signup calendar around that date.
     */
    fun pickSignupStart(start: String) = loadSignupStart(start)

    /**
     * A retry reuses the date already picked, or loads with no date.
     */
    fun retrySignupStart() = loadSignupStart(_state.value.signup?.start?.date.orEmpty())

    private fun loadSignupStart(date: String) {
        // No-op without an open signup form.
        val form = _state.value.signup ?: return
        // An unparseable year is passed as null. The change lambda is applied to whatever signup
        // form is open, and does nothing once the form is closed.
        signupStarts.load(form.groupId, date, form.year.toIntOrNull(), { change ->
            _state.update { s -> s.copy(signup = s.signup?.let { it.copy(start = change(it.start)) }) }
        })
        // A non-blank date is written into the form after the load starts, so the picked date
        // shows immediately.
        if (date.isNotBlank()) _state.update { s -> s.copy(signup = s.signup?.copy(start = s.signup.start.copy(date = date))) }
    }

    /** Заявка создаётся черновиком и уходит администратору вместе с анкетой. */
    fun sendSignup() {
        val form = _state.value.signup ?: return
        // Does nothing unless the form reports it can be sent and no other request action is busy.
        if (!form.canSend || _state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runCatching {
                // The request is only created here, not submitted. The draft is sent once the
                // anketa is saved.
                api.createRequest(
                    NewRequest(
                        kind = "signup", groupId = form.groupId, birthYear = form.year.toInt(),
                        birthDate = form.birthDate.ifBlank { null },
                        childLastName = form.lastName.trim(), childFirstName = form.firstName.trim(),
                        parentName = form.parentName.trim().ifBlank { null }, consentPd = form.consent,
                        startDate = form.start.toSend,
                    ),
                )
            }.onSuccess { created ->
                signupStarts.cancel()
                // The form closes on success, and the message tells the parent the anketa is still
                // required.
                _state.update { it.copy(busy = false, signup = null, message = "Осталась анкета: без неё заявка администратору не уйдёт.") }
                // Children are reloaded first, so the new child is in the list when it is looked
                // up below.
                reloadAthletes()
                reloadRequests()
                val athleteId = created.athleteId
                // Only a draft tied to a child waits for the anketa. Its id is kept in
                // pendingSubmit for saveDocuments.
                if (created.status == "draft" && athleteId != null) {
                    pendingSubmit = created.id
                    // If the child is in the list, the documents open straight on the anketa. If
                    // not, the submit call is run right away with no form.
                    _state.value.athletes.firstOrNull { it.id == athleteId }?.let { openDocuments(it, jumpToAnketa = true) }
                        ?: SubmitRequestLambda(null, this@ClientViewModel, created.id)()
                }
            }.onFailure { e ->
                val match = e.secondParentAsk()
                // A second-parent match is stored in the form instead of a toast, so the screen
                // can offer to ask for access.
                if (match != null) {
                    _state.update { s -> s.copy(busy = false, signup = s.signup?.copy(match = match)) }
                } else {
                    _state.update { it.copy(busy = false, error = e.userMessage()) }
                }
            }
        }
    }

    // ── Второй родитель ──

    /** Запрос доступа к уже записанному ребёнку: по заявке или по данным формы записи. */
    fun askGuardianAccess(requestId: String? = null) {
        // Uses the given request, or else the signup form's probe. With neither, nothing is sent.
        val probe = if (requestId != null) GuardianAskBody(requestId = requestId) else _state.value.signup?.secondParentProbe ?: return
        // On success the signup form closes and its calendar stops. The server's text is preferred
        // over the default message.
        guardianCall {
            val r = api.askGuardianAccess(probe)
            signupStarts.cancel()
            _state.update {
                it.copy(askAccessFor = null, signup = null,
                    message = r.text ?: "Запрос доступа отправлен. Основной родитель получит его и ответит.")
            }
            // The requests list is reloaded so the new access request appears.
            reloadRequests()
        }
    }

    /**
     * Clears askAccessFor to close the access prompt.
     */
    fun closeAccessAsk() = _state.update { it.copy(askAccessFor = null) }

    /**
     * The five guardian actions below each run one call through guardianCall and set a success
     * message. guardianCall reloads guardians and children afterwards.
     */
    fun cancelGuardianAsk(ask: GuardianAsked) = guardianCall {
        api.cancelGuardianAsk(ask.id)
        _state.update { it.copy(message = "Запрос доступа отменён.") }
    }

    fun renewGuardianAsk(ask: GuardianAsked) = guardianCall {
        // The server's text is preferred over the default message.
        val r = api.renewGuardianAsk(ask.id)
        _state.update { it.copy(message = r.text ?: "Запрос доступа отправлен снова.") }
    }

    /**
     * On success the message says the second parent now sees the child.
     */
    fun approveGuardianRequest(request: GuardianAccessRequest) = guardianCall {
        api.approveGuardianRequest(request.id)
        _state.update { it.copy(message = "Доступ выдан: второй родитель видит ребёнка.") }
    }

    /**
     * On success the message says access was not given and the request is closed.
     */
    fun declineGuardianRequest(request: GuardianAccessRequest) = guardianCall {
        api.declineGuardianRequest(request.id)
        _state.update { it.copy(message = "Доступ не выдан, запрос закрыт.") }
    }

    /** Ссылка-приглашение второму родителю: показывается один раз, бассейн её не хранит. */
    fun inviteGuardian(athleteId: String, name: String, phone: String) = guardianCall {
        // The phone is normalised by phoneForServer. The link is stored by id in guardianLinks and
        // also set as the one to show.
        val link = api.inviteGuardian(athleteId, GuardianInviteRequest(name = name, phone = phoneForServer(phone)))
        _state.update { it.copy(guardianLinks = it.guardianLinks + (link.id to link), guardianLinkShown = link) }
    }

    /** Новая ссылка взамен потерянной: прежняя перестаёт работать. */
    fun reinviteGuardian(invite: GuardianInvite) = guardianCall {
        // The old invite is cancelled first. If that throws, no new link is created. The new
        // invite reuses the stored name and phone as they are.
        api.cancelGuardianInvite(invite.id)
        val link = api.inviteGuardian(invite.athleteId, GuardianInviteRequest(name = invite.name, phone = invite.phone))
        _state.update { it.copy(guardianLinks = it.guardianLinks + (link.id to link), guardianLinkShown = link) }
    }

    fun cancelGuardianInvite(invite: GuardianInvite) = guardianCall {
        api.cancelGuardianInvite(invite.id)
        // The link is removed from guardianLinks only after the server confirms the cancel.
        _state.update { it.copy(guardianLinks = it.guardianLinks - invite.id, message = "Приглашение отменено, ссылка больше не работает.") }
    }

    /**
     * onDone is inside the call, so it runs only when the removal succeeds.
     */
    fun removeGuardian(guardian: Guardian, onDone: () -> Unit) = guardianCall {
        api.removeGuardian(guardian.athleteId, guardian.userId)
        _state.update { it.copy(message = "Второй родитель больше не видит ребёнка.") }
        onDone()
    }

    /** Принять ссылку-приглашение от основного родителя. */
    fun acceptGuardianInvite(text: String, onDone: () -> Unit) {
        // Text that yields no token is rejected locally, and no request is made.
        val token = guardianInviteToken(text)
        if (token == null) {
            _state.update { it.copy(error = "Это не похоже на ссылку-приглашение. Скопируйте её из сообщения целиком.") }
            return
        }
        guardianCall {
            // On success a full refresh follows, because the accepted child joins the family list.
            val r = api.acceptGuardianInvite(token)
            _state.update { it.copy(message = "${r.athleteName} теперь в «Детях».") }
            onDone()
            refresh()
        }
    }

    /**
     * Clears the link being shown.
     */
    fun closeGuardianLink() = _state.update { it.copy(guardianLinkShown = null) }

    /**
     * Shows a hint to paste the copied link into a message.
     */
    fun guardianLinkCopied() = _state.update { it.copy(message = "Ссылка скопирована — вставьте её в сообщение второму родителю.") }

    /**
     * One flag guards all guardian actions. Calls made while one runs are ignored.
     */
    private fun guardianCall(call: suspend () -> Unit) {
        if (_state.value.guardianBusy) return
        _state.update { it.copy(guardianBusy = true, error = null) }
        viewModelScope.launch {
            // Only failures are handled here; each call writes its own success message.
            runCatching { call() }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // Guardians and children are reloaded after success or failure, then the flag is
            // released.
            reloadGuardians()
            reloadAthletes()
            _state.update { it.copy(guardianBusy = false) }
        }
    }

    // ── Исправление возвращённой заявки ──

    /** Форма исправления возвращённой заявки ребёнка. */
    fun openFix(athleteId: String?) {
        // returnedOf picks the returned request; without one the form does not open.
        val s = _state.value
        val request = returnedOf(s, athleteId) ?: return
        // The child is matched by the request's athleteId and may be null, for example for a
        // signup whose child is not listed.
        val athlete = s.athletes.firstOrNull { it.id == request.athleteId }
        val p = request.payload
        // The birth date comes from the child, then from the request, else "".
        val birthDate = athlete?.birthDate ?: request.childBirthDate.orEmpty()
        // The year prefers the payload, then the child, then the request. Example: payload null
        // and child 2014 give "2014"; all null with birth date "2015-02-01" give "2015"; all empty
        // give "".
        val year = (p?.birthYear ?: athlete?.birthYear ?: request.childBirthYear)?.toString() ?: birthDate.take(4)
        // The initial* fields copy the values as returned, so the form can tell which ones the
        // parent changed.
        val form = FixForm(
            requestId = request.id,
            kind = request.kind,
            athleteId = request.athleteId ?: athlete?.id.orEmpty(),
            note = request.reviewNote,
            lastName = p?.lastName ?: athlete?.lastName.orEmpty(),
            firstName = p?.firstName ?: athlete?.firstName.orEmpty(),
            middleName = p?.middleName.orEmpty(),
            year = year,
            birthDate = birthDate,
            initialLastName = p?.lastName ?: athlete?.lastName.orEmpty(),
            initialFirstName = p?.firstName ?: athlete?.firstName.orEmpty(),
            initialMiddleName = p?.middleName.orEmpty(),
            initialYear = year,
            initialBirthDate = birthDate,
            enrolled = !athlete?.groups.isNullOrEmpty(),
            guarded = athlete?.guarded == true,
            askDate = birthDate.isBlank(),
            groupId = request.groupId,
            initialGroupId = request.groupId,
            initialGroupName = request.groupName,
            ownGroups = athlete?.groups.orEmpty().map { it.id }.toSet(),
            start = StartChoice(date = p?.startDate.orEmpty()),
            initialStart = p?.startDate.orEmpty(),
        )
        // Any calendar load from an earlier fix form is stopped before the new form replaces it.
        fixStarts.cancel()
        _state.update { it.copy(fix = form, error = null) }
        viewModelScope.launch {
            // ФИО родителя — чтобы заметить, что вместо ребёнка записали взрослого.
            val me = if (form.guarded) null else runCatching { api.me() }.getOrNull()
            // Applied only to the same request. sameName is raised when the names look like the
            // parent's and this exact namesKey was not confirmed earlier.
            _state.update { st ->
                val f = st.fix?.takeIf { it.requestId == form.requestId } ?: return@update st
                val named = f.copy(loading = false, parentLast = me?.lastName, parentFirst = me?.firstName)
                st.copy(fix = named.copy(sameName = named.looksLikeParent && named.sameNameOk != named.namesKey))
            }
            // Groups load for the form as it stands after the name step. The start calendar is
            // only for signup requests.
            _state.value.fix?.takeIf { it.requestId == form.requestId }?.let(::loadFixGroups)
            if (form.kind == "signup") loadFixStart(form.start.date)
        }
    }

    fun closeFix() {
        // The calendar is cancelled so a late load cannot write into a closed form.
        fixStarts.cancel()
        _state.update { it.copy(fix = null) }
    }

    fun editFix(change: (FixForm) -> FixForm) {
        val before = _state.value.fix ?: return
        // sameName is recomputed only when the names change, so other edits keep the current
        // warning state.
        val after = change(before).let { f ->
            if (f.namesKey == before.namesKey) f else f.copy(sameName = f.looksLikeParent && f.sameNameOk != f.namesKey)
        }
        // Each edit clears the form's error.
        _state.update { it.copy(fix = after.copy(error = null)) }
        // A changed, valid year reloads the groups. A changed group on a signup reloads the
        // calendar with no date.
        if (after.year != before.year && after.yearValid) loadFixGroups(after)
        if (after.groupId != before.groupId && after.kind == "signup") loadFixStart("")
    }

    /** Группы для формы исправления: по году рождения, со свободными местами. */
    fun loadFixGroups(form: FixForm) {
        // Sets the groups loading flag, then fetches the groups for the form's year.
        _state.update { s -> s.copy(fix = s.fix?.copy(loadingGroups = true)) }
        viewModelScope.launch {
            // An unparseable year is passed as null. A failure gives an empty list with no error,
            // and only active groups are kept.
            val groups = runCatching { api.groups(year = form.year.toIntOrNull()).items.filter { it.active } }.getOrDefault(emptyList())
            // Applied only while the fix form is for the same request.
            _state.update { s ->
                s.copy(fix = s.fix?.takeIf { it.requestId == form.requestId }?.copy(loadingGroups = false, groups = groups))
            }
        }
    }

    /**
     * Picking a date reloads the fix calendar around that date.
     */
    fun pickFixStart(iso: String) = loadFixStart(iso)

    /**
     * A retry reuses the date already picked, or loads with no date.
     */
    fun retryFixStart() = loadFixStart(_state.value.fix?.start?.date.orEmpty())

    private fun loadFixStart(date: String) {
        // No-op without an open fix form.
        val form = _state.value.fix ?: return
        // The change lambda is applied only while the fix form is for the same request.
        fixStarts.load(form.groupId, date, form.year.toIntOrNull(), { change ->
            _state.update { s -> s.copy(fix = s.fix?.takeIf { it.requestId == form.requestId }?.let { it.copy(start = change(it.start)) }) }
        })
        // A non-blank date is written into the form after the load starts, so the picked date
        // shows immediately.
        if (date.isNotBlank()) _state.update { s -> s.copy(fix = s.fix?.copy(start = s.fix.start.copy(date = date))) }
    }

    /** Отправить исправленную заявку; [sameNameOk] подтверждает, что ФИО ребёнка совпадает с родительским намеренно. */
    fun sendFix(sameNameOk: Boolean = false) {
        var form = _state.value.fix ?: return
        // A second tap while sending is ignored.
        if (form.sending) return
        // The confirmation is tied to the exact namesKey. Editing the names afterwards makes them
        // differ, and the warning returns.
        if (sameNameOk) form = form.copy(sameNameOk = form.namesKey, sameName = false)
        // An unconfirmed parent-like name stops the send and raises sameName for the screen.
        if (form.looksLikeParent && form.sameNameOk != form.namesKey) {
            _state.update { it.copy(fix = form.copy(sameName = true)) }
            return
        }
        // The sending flag and cleared error are set before sendFixRequest gets the checked form.
        _state.update { it.copy(fix = form.copy(sending = true, error = null)) }
        viewModelScope.launch { sendFixRequest(form) }
    }

    // ── Анкета и документы ──

    fun openDocuments(athlete: Athlete, jumpToAnketa: Boolean = false) {
        // The new form replaces any open one. documentsFailed is reset for the new child.
        _state.update {
            it.copy(
                documents = DocumentsForm(athlete.id, athlete.fullName, guarded = athlete.guarded, jumpToAnketa = jumpToAnketa),
                documentsFailed = false,
            )
        }
        viewModelScope.launch {
            // The anketa is loaded before the papers, one after the other.
            loadDocuments(athlete.id)
            loadPapers(athlete.id)
        }
    }

    /** Анкета открывается сразу на полях, которые нужно проверить. */
    fun openAnketa(athlete: Athlete) = openDocuments(athlete, jumpToAnketa = true)

    /**
     * Clears the documents form.
     */
    fun closeDocuments() = _state.update { it.copy(documents = null) }

    private suspend fun loadDocuments(athleteId: String) {
        // values and loaded start equal. loaded is the saved baseline that edits are compared
        // with.
        runCatching { api.documents(athleteId) }
            .onSuccess { d ->
                _state.update { s ->
                    s.copy(
                        documents = s.documents?.takeIf { it.athleteId == athleteId }?.copy(
                            values = d.data, loaded = d.data, kinds = d.kinds, loading = false,
                            saved = d.saved, updatedAt = d.updatedAt, fromSibling = d.fromSibling,
                        ),
                    )
                }
            }
            .onFailure { e -> _state.update { it.copy(documentsFailed = true, error = e.userMessage()) } }
    }

    /**
     * Every edit clears savedNow, so the just-saved mark goes away once the parent changes a field
     * again.
     */
    fun editDocument(key: String, value: String) =
        _state.update { s -> s.copy(documents = s.documents?.copy(values = s.documents.values + (key to value), savedNow = false)) }

    /** Сохранить анкету; если ждёт заявка на запись — она уходит администратору сразу после. */
    fun saveDocuments() {
        val form = _state.value.documents ?: return
        // Ignored while saving or before the anketa has loaded.
        if (form.saving || form.loading) return
        val submit = pendingSubmit
        // With a signup draft waiting, saving hands the form to the submit call instead of the
        // normal save below.
        if (submit != null) {
            _state.update { s -> s.copy(documents = s.documents?.copy(saving = true)) }
            viewModelScope.launch {
                SubmitRequestLambda(form, this@ClientViewModel, submit)()
                // pendingSubmit is dropped only when state has no error afterwards, so a failed
                // submit is tried again on the next save.
                if (_state.value.error == null) pendingSubmit = null
                _state.update { s -> s.copy(documents = s.documents?.copy(saving = false)) }
            }
            return
        }
        _state.update { s -> s.copy(documents = s.documents?.copy(saving = true), error = null) }
        viewModelScope.launch {
            // updatedAt is sent with the values; a 409 reply is handled by reopenIfStale.
            runCatching { api.saveDocuments(form.athleteId, form.values, form.updatedAt) }
                .onSuccess { r ->
                    val lines = r.changed.map { (key, c) -> "${fieldTitle(form, key)}: ${c.from.orEmpty().ifBlank { "—" }} → ${c.to.orEmpty().ifBlank { "—" }}" }
                    // Kept fields with their reason, any phone mismatch, and each rebuilt receipt
                    // month are listed as warnings.
                    val warnings = r.kept.map { (key, k) -> "${fieldTitle(form, key)}: ${k.why}" } +
                        listOfNotNull(r.phoneMismatch) +
                        r.receiptsRebuilt.map { "Квитанция за ${monthTitle(it)} пересчитана." }
                    // The report is set only when there is at least one line or warning. loaded
                    // becomes the values just sent.
                    _state.update { s ->
                        s.copy(
                            documents = s.documents?.takeIf { it.athleteId == form.athleteId }?.copy(
                                saving = false, saved = true, savedNow = true, loaded = form.values,
                                updatedAt = r.updatedAt ?: form.updatedAt,
                                savedReport = DocumentsSavedReport(lines, warnings).takeIf { lines.isNotEmpty() || warnings.isNotEmpty() },
                            ),
                        )
                    }
                    // Children are reloaded because the names and dates in the anketa feed the
                    // list.
                    reloadAthletes()
                }
                .onFailure { e ->
                    _state.update { s -> s.copy(documents = s.documents?.copy(saving = false), error = e.userMessage()) }
                    // The form stays open with the parent's values. On 409 it is reloaded from the
                    // server.
                    reopenIfStale(e, form.athleteId)
                }
        }
    }

    /**
     * Looks up a label among the anketa and contract fields and falls back to the raw key.
     */
    private fun fieldTitle(form: DocumentsForm, key: String): String =
        (ANKETA_FIELDS + CONTRACT_FIELDS).firstOrNull { it.key == key }?.label ?: key

    /**
     * Clears the saved report.
     */
    fun dismissSavedReport() = _state.update { s -> s.copy(documents = s.documents?.copy(savedReport = null)) }

    /** Анкету успели изменить в другом месте (409): перечитываем её с сервера. */
    internal suspend fun reopenIfStale(error: Throwable, athleteId: String) {
        // Only a ResponseException with HTTP 409 triggers a reload. Any other error leaves the
        // form as is.
        if ((error as? ResponseException)?.response?.status?.value != 409) return
        loadDocuments(athleteId)
    }

    private suspend fun loadPapers(athleteId: String) {
        // Papers are stored per child, so each child keeps its own list.
        runCatching { api.papers(athleteId) }.onSuccess { p -> _state.update { it.copy(papers = it.papers + (athleteId to p)) } }
    }

    /** Копия документа в дело: файл, затем отметка вида документа. */
    fun uploadPaper(athleteId: String, kind: String, file: PickedFile, onDone: () -> Unit) {
        // paperSending holds the kind being uploaded, so one copy is uploaded at a time.
        if (_state.value.paperSending != null) return
        _state.update { it.copy(paperSending = kind) }
        viewModelScope.launch {
            runCatching {
                // The file is uploaded first because the paper record needs its id.
                val uploaded = api.uploadFile(shrinkOffMain(file), "paper")
                api.uploadPaper(athleteId, PaperRequest(kind, uploaded.id))
            }.onSuccess {
                // On success the papers are reloaded before onDone runs.
                _state.update { it.copy(paperSending = null, message = "Копия загружена в дело.") }
                loadPapers(athleteId)
                onDone()
            }.onFailure { e -> _state.update { it.copy(paperSending = null, error = e.userMessage()) } }
        }
    }

    // ── Съёмка на тренировках ──

    private fun askPhotoConsent() {
        // Asked at most once per model. The flag is set only when someone needs asking, so a later
        // refresh can still ask.
        if (photoConsentAsked) return
        // Only children not marked guarded and with no consent answer yet are asked about.
        val ask = _state.value.athletes.filter { !it.guarded && it.photoConsent == null }
        if (ask.isEmpty()) return
        photoConsentAsked = true
        _state.update { it.copy(photoConsentAsk = ask) }
    }

    /** Ответ на запрос съёмки; null — «решу позже». */
    fun answerPhotoConsent(consent: Boolean?) {
        // Nothing happens without an open request. A null answer just hides it, and because the
        // flag stays set it is not shown again.
        val asked = _state.value.photoConsentAsk ?: return
        if (consent == null) {
            _state.update { it.copy(photoConsentAsk = null) }
            return
        }
        // The busy flag is set before answerPhotoConsentRequest runs with the asked children.
        _state.update { it.copy(photoConsentBusy = true) }
        viewModelScope.launch { answerPhotoConsentRequest(asked, consent) }
    }

    /** Изменить ответ о съёмке для одного ребёнка (в «Документах»). */
    fun setPhotoConsent(athlete: Athlete, consent: Boolean) {
        // Shares photoConsentBusy with the consent request, so only one consent change runs at a
        // time.
        if (_state.value.photoConsentBusy) return
        _state.update { it.copy(photoConsentBusy = true) }
        viewModelScope.launch {
            runCatching { api.answerPhotoConsent(consent, athlete.id) }
                .onSuccess { _state.update { it.copy(message = consentSavedText(consent)) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            // Children are reloaded after success and failure alike, then the flag is released.
            reloadAthletes()
            _state.update { it.copy(photoConsentBusy = false) }
        }
    }

    // ── Фото и видео от тренера ──

    fun openMedia() {
        // Sets mediaOpen, then loads the posts.
        _state.update { it.copy(mediaOpen = true) }
        loadMedia()
    }

    /**
     * Clears mediaOpen.
     */
    fun closeMedia() = _state.update { it.copy(mediaOpen = false) }

    fun loadMedia() {
        // Resets mediaFailed and sets loading.
        _state.update { it.copy(mediaLoading = true, mediaFailed = false) }
        viewModelScope.launch {
            runCatching { api.mediaList().items }
                .onSuccess { posts ->
                    _state.update { it.copy(mediaLoading = false, media = posts) }
                    // Thumbnails are keyed "postId/fileId". Example: post "p1" with file "f2"
                    // gives "p1/f2". Videos are skipped, and photos already cached are not
                    // requested again.
                    val have = _state.value.mediaThumbs.keys
                    val wanted = posts.flatMap { p -> p.files.filter { !it.isVideo }.map { p.id to it } }
                        .filter { (pid, f) -> "$pid/${f.id}" !in have }
                    ClientViewModelLoadThumbs(wanted, this@ClientViewModel)()
                }
                .onFailure { _state.update { it.copy(mediaLoading = false, mediaFailed = true) } }
        }
    }

    fun openShot(post: MediaPost, file: MediaFile) {
        // viewingPostId ties the viewer to the post.
        _state.update { it.copy(viewing = ViewedFile(file.id, "Фото от тренера"), viewingPostId = post.id) }
        viewModelScope.launch {
            // A late result is applied only if the viewer still shows this file.
            runCatching { api.mediaFileBytes(post.id, file.id) }
                .onSuccess { (bytes, mime) ->
                    _state.update { it.copy(viewing = it.viewing?.takeIf { v -> v.id == file.id }?.copy(loading = false, bytes = bytes, mime = mime)) }
                }
                .onFailure { e -> _state.update { it.copy(viewing = null, viewingPostId = null, error = e.userMessage()) } }
        }
    }

    fun playVideo(post: MediaPost, file: MediaFile) {
        // Playback starts with no source. The source is filled in when it arrives, only while the
        // same file is still playing.
        _state.update { it.copy(playing = MediaPlayback(post.id, file.id)) }
        viewModelScope.launch {
            runCatching { api.mediaFileSource(post.id, file.id) }
                .onSuccess { src -> _state.update { s -> s.copy(playing = s.playing?.takeIf { it.fileId == file.id }?.copy(source = src)) } }
                .onFailure { _state.update { s -> s.copy(playing = s.playing?.takeIf { it.fileId == file.id }?.copy(failed = true)) } }
        }
    }

    /**
     * Marks the current playback as failed.
     */
    fun videoFailed() = _state.update { s -> s.copy(playing = s.playing?.copy(failed = true)) }

    /**
     * Clears the current playback.
     */
    fun stopVideo() = _state.update { it.copy(playing = null) }

    /** Ролик, который плеер не взял, скачивается и открывается другим приложением. */
    fun openVideoExternally(post: MediaPost, file: MediaFile) {
        // The file is fetched as bytes, then passed to openFile.
        viewModelScope.launch {
            runCatching { api.mediaFileBytes(post.id, file.id) }
                .onSuccess { (bytes, mime) ->
                    if (!ru.pelvovan.app.openFile(bytes, mediaFileName(file.id, mime), mime)) {
                        _state.update { it.copy(error = "Нет приложения, которое откроет это видео.") }
                    }
                }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
        }
    }

    /** Сохранить снимок или ролик в галерею. */
    fun saveShot(postId: String, fileId: String) {
        // Only one save runs at a time.
        if (_state.value.mediaSaving) return
        // Bytes already loaded in the viewer for this file are reused. Otherwise null is passed
        // on.
        val opened = _state.value.viewing?.takeIf { it.id == fileId && it.bytes != null }
        _state.update { it.copy(mediaSaving = true) }
        viewModelScope.launch { saveShotInBackground(opened, postId, fileId) }
    }

    /** Убрать пост из своей ленты. */
    fun hideShot(post: MediaPost) {
        // Hiding is tracked per post, so several posts can be hidden at once.
        _state.update { it.copy(mediaHiding = it.mediaHiding + post.id) }
        viewModelScope.launch {
            // The post leaves the feed only after the server confirms; the busy mark is removed on
            // both outcomes.
            runCatching { api.hideMedia(post.id) }
                .onSuccess { _state.update { s -> s.copy(media = s.media.filterNot { it.id == post.id }) } }
                .onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
            _state.update { it.copy(mediaHiding = it.mediaHiding - post.id) }
        }
    }

    fun ask(file: PickedFile?, body: String, topic: String) {
        _state.update { it.copy(sendingFile = true) }
        viewModelScope.launch {
            runCatching {
                // The question goes without an attachment unless a file was given and uploaded.
                var attachment: UploadedFile? = null
                if (file != null) {
                    val shrunk = shrinkOffMain(file)
                    // The file is shrunk, then uploaded with "other" as its purpose. Its id
                    // becomes the attachment.
                    api.uploadFile(shrunk, "other").also { attachment = it }
                }
                // A failed upload throws before this call, so the question is not sent without its
                // file. On success the chat is reloaded, and the office feed too if it is open.
                api.ask(body, attachment?.id, topic)
            }.fold(
                onSuccess = {
                    _state.update {
                        // sendingFile is cleared on both success and failure.
                        it.copy(sendingFile = false, askSent = true, message = "Вопрос отправлен администратору.")
                    }
                    loadChat()
                    if (_state.value.chatKind == "office") loadChatFeed()
                },
                onFailure = { e ->
                    _state.update { it.copy(sendingFile = false, error = e.userMessage()) }
                },
            )
        }
    }

}

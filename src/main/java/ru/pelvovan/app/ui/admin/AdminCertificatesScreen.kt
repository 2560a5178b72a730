/*
 * Builds the admin inbox: a lazy list of pending family and coach requests and certificates, or,
 * in archive mode, already decided ones filtered by status, kind and surname. The entry composable
 * reads AdminState from the view model and keeps one nullable MutableState per confirmation
 * dialog. It hands those holders to the row composables, which only set them. InboxDialogs shows
 * the dialog whose holder is non-null, clears the holder, then calls the matching view-model
 * action. Kind and surname filtering of the pending queue happens locally through fits and
 * certFits, while an open questionnaire replaces the whole screen.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.data.remote.Certificate
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.StaffCertificate
import ru.pelvovan.app.data.remote.TWIN_DIFFERENT

/**
 * Each pair maps a server status key to its segment label. List order is the segment index, so
 * "pending" at index 0 is also what gets selected when the state holds a status not listed here.
 */
private val QUEUE_STATUSES = listOf("pending" to "Ждут", "approved" to "Одобрено", "rejected" to "Отклонено")
/**
 * The "request" key hides certificates and "cert" hides requests, because fits and certFits each
 * reject only the other kind. So "all", like any other key, lets both through.
 */
private val QUEUE_KINDS = listOf("all" to "Всё", "request" to "Заявки", "cert" to "Справки")

/** Заявка проходит фильтры очереди: вид и строку поиска по имени. */
private fun PoolRequest.fits(kind: String, query: String) =
    kind != "cert" && (query.isBlank() || who.contains(query.trim(), ignoreCase = true))

/**
 * A null name becomes an empty string, so a certificate without a name never matches a non-blank
 * query but always passes a blank one. Example: query " ivan " is trimmed to "ivan" and matches
 * "Ivanova" ignoring case.
 */
private fun certFits(name: String?, kind: String, query: String) =
    kind != "request" && (query.isBlank() || name.orEmpty().contains(query.trim(), ignoreCase = true))

/**
 * «Входящие»: заявки семей и тренеров и справки, которые ждут решения, и архив решённого.
 * Одобрение ведёт через нужное подтверждение (дубль, заявка тренера, спор по квитанции, выход
 * из бассейна, первый месяц записи).
 */
@Composable
fun AdminCertificatesScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The state is collected only while the lifecycle is at least STARTED, so the screen
    // recomposes from the latest AdminState snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    PoolBackHandler(onBack = onBack)

    // Each holder below is non-null only while its dialog is open. Rows set it and InboxDialogs
    // clears it. They live in remember, so they survive recomposition but are reset when this
    // composable leaves composition.
    val twinAsk = remember { mutableStateOf<PoolRequest?>(null) }
    val approvingCoach = remember { mutableStateOf<PoolRequest?>(null) }
    val disputing = remember { mutableStateOf<PoolRequest?>(null) }
    val approvingRemoval = remember { mutableStateOf<PoolRequest?>(null) }
    val rejectingRequest = remember { mutableStateOf<PoolRequest?>(null) }
    val returning = remember { mutableStateOf<PoolRequest?>(null) }
    val returningLessons = remember { mutableStateOf<PoolRequest?>(null) }
    val closingDispute = remember { mutableStateOf<PoolRequest?>(null) }
    val absenceAsk = remember { mutableStateOf<AbsenceAnswerAsk?>(null) }
    val absenceWrite = remember { mutableStateOf<PoolRequest?>(null) }
    val rejectingCert = remember { mutableStateOf<Certificate?>(null) }
    val documentsFor = remember { mutableStateOf<String?>(null) }
    // Holds either a PoolRequest or a StaffCertificate for the change-decision confirmation.
    // InboxDialogs branches on the runtime type, and any other value shows no dialog.
    val changing = remember { mutableStateOf<Any?>(null) }
    val dropping = remember { mutableStateOf<StaffCertificate?>(null) }
    // Passed to archive certificate items and cleared together with closing the file viewer.
    val fileHint = remember { mutableStateOf<String?>(null) }

    // The questionnaire replaces the inbox until it is closed.
    documentsFor.value?.let { id ->
        AthleteDocumentsScreen(id) { documentsFor.value = null }
        // Returning here also skips the dialogs and the toast host below, so none of them can
        // appear while the questionnaire is open.
        return
    }

    val s = state
    // indexOfFirst yields -1 for an unknown key, and coerceAtLeast(0) turns that into the first
    // segment. Example: queueStatus "x" gives -1, then 0, so "Ждут" is highlighted.
    val statusIndex = QUEUE_STATUSES.indexOfFirst { it.first == s.queueStatus }.coerceAtLeast(0)
    val kindIndex = QUEUE_KINDS.indexOfFirst { it.first == s.queueKind }.coerceAtLeast(0)
    // The single search field edits the archive query in archive mode and the queue query
    // otherwise, so each mode keeps its own text.
    val query = if (s.archiveMode) s.archiveQuery else s.queueQuery

    LazyColumn(Modifier.fillMaxWidth()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                // The pending count adds the raw sizes of requests and pending certificates, so it
                // ignores the kind and surname filters applied below.
                ScreenHeader(
                    title = "Входящие",
                    subtitle = if (s.archiveMode) "решённое" else "ждут решения: ${s.requests.size + s.pending.size}",
                    onBack = onBack,
                )
                // The "pending" segment leaves the archive through closeArchive. Every other
                // status is handed to setQueueStatus.
                PoolSegment(QUEUE_STATUSES.map { it.second }, statusIndex, { i ->
                    val status = QUEUE_STATUSES[i].first
                    if (status == "pending") viewModel.closeArchive() else viewModel.setQueueStatus(status)
                })
                Spacer(Modifier.height(8.dp))
                PoolSegment(QUEUE_KINDS.map { it.second }, kindIndex, { viewModel.setQueueKind(QUEUE_KINDS[it].first) })
                Spacer(Modifier.height(8.dp))
                PoolField(
                    query,
                    { q ->
                        if (s.archiveMode) {
                            // In archive mode each keystroke stores the query and then calls
                            // searchArchive in that order, so the search sees the new text. The
                            // pending queue is instead filtered locally on recomposition.
                            viewModel.setArchiveQuery(q)
                            viewModel.searchArchive()
                        } else {
                            viewModel.setQueueQuery(q)
                        }
                    },
                    placeholder = "Фамилия",
                )
            }
        }
        if (!s.archiveMode) {
            // Only the pending lists use queueQuery here. The archive lists below pass an empty
            // query, because their text search goes through searchArchive.
            val requests = s.requests.filter { it.fits(s.queueKind, s.queueQuery) }
            val certs = s.pending.filter { certFits(it.athleteName, s.queueKind, s.queueQuery) }
            when {
                // The first matching branch wins. The spinner shows only before any summary has
                // loaded, so a refresh keeps the old rows visible. The empty state appears only
                // when both filtered lists are empty.
                s.loading && s.summary == null -> item(content = ComposableSingletonsAdminScreens.loadingItem)
                requests.isEmpty() && certs.isEmpty() -> item(content = ComposableSingletonsAdminScreens.allDoneEmptyState)
            }
            // The "r" and "c" prefixes, and "ar" and "ac" in the archive, keep request and
            // certificate ids distinct within one LazyColumn, where a repeated key throws.
            items(requests.size, key = { "r" + requests[it].id }) { i ->
                val request = requests[i]
                // Absence requests get a row with answer and write actions instead of the approve
                // and reject buttons.
                if (request.kind == "absence") {
                    AbsenceQueueRow(request, onAnswer = { absenceAsk.value = it }, onWrite = { absenceWrite.value = it })
                } else {
                    RequestRow(
                        request, viewModel, twinAsk, approvingCoach, disputing, approvingRemoval,
                        rejectingRequest, returning, returningLessons, closingDispute, documentsFor,
                    )
                }
            }
            items(certs.size, key = { "c" + certs[it].id }) { i -> CertificateRow(certs[i], viewModel, rejectingCert) }
            if (s.decidedNow.isNotEmpty()) {
                item(content = ComposableSingletonsAdminScreens.handledNowKicker)
                // Items decided during this screen's life follow the queue under a kicker. These
                // rows have no key, so they are tracked by position.
                items(s.decidedNow.size) { i -> AdminCertificatesRowContent(s.decidedNow).invoke(this, i) }
            }
        } else {
            val requests = s.archiveRequests.filter { it.fits(s.queueKind, "") }
            // Archive certificates are matched to the selected status here. Archive requests are
            // filtered by kind only.
            val certs = s.archiveCerts.filter { it.status == s.queueStatus && certFits(it.athleteName, s.queueKind, "") }
            when {
                s.archiveLoading -> item(content = ComposableSingletonsAdminScreens.loadingItem)
                requests.isEmpty() && certs.isEmpty() -> item(content = ComposableSingletonsAdminScreens.nothingFoundEmptyState)
            }
            items(requests.size, key = { "ar" + requests[it].id }) { i ->
                ArchiveRequestItem(requests, viewModel, approvingRemoval, approvingCoach, changing, documentsFor, returning)
                    .invoke(this, i)
            }
            items(certs.size, key = { "ac" + certs[it].id }) { i ->
                ArchiveCertificateItem(certs, changing, viewModel, fileHint, dropping).invoke(this, i)
            }
        }
        // The bottom spacer is added in both modes.
        item(content = ComposableSingletonsAdminScreens.searchBottomSpacer)
    }

    // Every confirmation for both modes is driven from here. Each dialog is visible only while its
    // holder or state field is non-null.
    InboxDialogs(
        viewModel, s, twinAsk, approvingCoach, disputing, approvingRemoval, rejectingRequest, returning,
        returningLessons, closingDispute, absenceAsk, rejectingCert, changing, dropping,
    )
    // The dialog is closed before sending. When the request has no athleteId, nothing is sent.
    absenceWrite.value?.let { request ->
        AbsenceWriteDialog(request, busy = false, error = null, onSend = { text ->
            absenceWrite.value = null
            request.athleteId?.let { viewModel.sendParentMessage(it, text) }
        }, onClose = { absenceWrite.value = null })
    }
    // Closing the viewer also clears fileHint before closeFile.
    s.viewing?.let { file ->
        FileViewer(file, { fileHint.value = null; viewModel.closeFile() })
    }
    // An error takes precedence over an informational message, and clearMessage dismisses
    // whichever one is shown.
    PoolToastHost(s.error ?: s.message, viewModel::clearMessage)
}

/** Заявка в очереди: кто и что, подробности и кнопки решения. */
@Composable
private fun RequestRow(
    request: PoolRequest,
    viewModel: AdminViewModel,
    twinAsk: MutableState<PoolRequest?>,
    approvingCoach: MutableState<PoolRequest?>,
    disputing: MutableState<PoolRequest?>,
    approvingRemoval: MutableState<PoolRequest?>,
    rejectingRequest: MutableState<PoolRequest?>,
    returning: MutableState<PoolRequest?>,
    returningLessons: MutableState<PoolRequest?>,
    closingDispute: MutableState<PoolRequest?>,
    documentsFor: MutableState<String?>,
) {
    // Approval waits until an attached file has been opened.
    val opened = request.attachmentId == null || request.attachmentId in viewModel.seenFiles
    // Payment and receipt-dispute requests carry a receipt, which changes both the view button
    // label and the viewer title, e.g. "Чек · Petrov".
    val receipt = request.kind == "payment" || request.kind == "receipt_dispute"
    // A year mismatch marks the row critical. listOfNotNull drops absent subtitle lines, and the
    // author line becomes null when both parts are missing or blank. Example: name "" and phone
    // null give "", which ifBlank turns into null, so no empty line appears. The family hint is
    // shown only for coach-added requests, and repliedLine is the fallback.
    InboxRow(
        status = if (request.yearMismatch) RowStatus.Crit else RowStatus.Wait,
        title = "${request.who} · ${kindShort(request.kind)}",
        subtitle = listOfNotNull(
            requestDetails(request),
            listOfNotNull(request.authorName?.ifBlank { null }, request.authorPhone?.let { formatPhone(it) })
                .joinToString(" · ").ifBlank { null },
            yearWarning(request),
            request.addedBy.takeIf { request.byCoach }?.let { "добавил тренер $it" },
            request.familyHint?.takeIf { request.byCoach }?.text ?: repliedLine(request),
        ).joinToString("\n"),
        note = request.comment?.takeIf { it.isNotBlank() }?.let { "«$it»" },
    ) {
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The view button appears only with an attachment. Opening it is what adds the id to
            // seenFiles, which in turn unlocks approval.
            request.attachmentId?.let { id ->
                PoolButton(
                    if (receipt) "Посмотреть чек" else "Посмотреть",
                    { viewModel.openFile(id, (if (receipt) "Чек" else kindShort(request.kind)) + " · " + request.who) },
                    PoolButtonVariant.Secondary, compact = true,
                )
            }
            // Approval stays disabled until `opened` holds, meaning there is no attachment or it
            // has been seen. The click handler is remembered per request, so it is rebuilt only
            // when the request changes.
            PoolButton(
                if (request.kind == "receipt_dispute") "Согласиться" else "Одобрить",
                remember(request) {
                    AdminCertificatesDecide(request, viewModel, twinAsk, approvingCoach, disputing, approvingRemoval)
                },
                enabled = opened, compact = true,
            )
            // Both dispute actions need an athlete id. Without one, only agree and reject remain.
            if (request.kind == "receipt_dispute" && request.athleteId != null) {
                PoolButton("Вернуть тренировки", { returningLessons.value = request }, PoolButtonVariant.Secondary, compact = true)
                PoolButton("Закрыть спор", { closingDispute.value = request }, PoolButtonVariant.Secondary, compact = true)
            }
            if (request.returnable) {
                PoolButton("На исправление", { returning.value = request }, PoolButtonVariant.Secondary, compact = true)
            }
            // Setting documentsFor swaps the whole inbox for AthleteDocumentsScreen on the next
            // composition.
            documentsAthlete(request)?.let { athlete ->
                PoolButton("Анкета", { documentsFor.value = athlete }, PoolButtonVariant.Secondary, compact = true)
            }
            PoolButton("Отклонить", { rejectingRequest.value = request }, PoolButtonVariant.Ghost, destructive = true, compact = true)
        }
    }
}

/** Справка в очереди: вид, кто, срок; решение — после просмотра файла. */
@Composable
private fun CertificateRow(cert: Certificate, viewModel: AdminViewModel, rejecting: MutableState<Certificate?>) {
    val who = cert.athleteName ?: "Спортсмен"
    // With no attachment, seen defaults to true, so "Принять" is enabled at once.
    val seen = cert.attachmentId?.let { it in viewModel.seenFiles } ?: true
    InboxRow(
        status = RowStatus.Wait,
        title = "$who · справка: ${kindTitle(cert.kind)}",
        subtitle = listOfNotNull(
            cert.groupName?.let { "«$it»" },
            cert.absentFrom?.let { from -> "болел с $from" + (cert.absentTo?.let { " по $it" } ?: "") },
            cert.validTo?.let { "до $it" },
            cert.contactPhone?.takeIf { it.isNotBlank() }?.let { formatPhone(it) },
        ).joinToString(" · ").ifBlank { null },
        note = cert.reading?.text?.takeIf { it.isNotBlank() },
    ) {
        // Sick-leave certificates get an inline dates editor. After a save, the two values passed
        // to the callback are ignored and the view model is refreshed.
        if (cert.kind == "sick_leave") SickDatesEditor(cert.id, cert.absentFrom, cert.absentTo) { _, _ -> viewModel.refresh() }
        FlowRow(
            Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            cert.attachmentId?.let { id ->
                PoolButton("Посмотреть", { viewModel.openFile(id, "${kindTitle(cert.kind)} · $who") }, PoolButtonVariant.Secondary, compact = true)
            }
            // The accept call passes approve = true with the resolution that certApprovePick
            // derives from this certificate.
            PoolButton(
                "Принять",
                { viewModel.reviewCertificate(cert.id, who, cert.kind, true, resolution = certApprovePick(cert)) },
                enabled = seen, compact = true,
            )
            PoolButton("Отклонить", { rejecting.value = cert }, PoolButtonVariant.Ghost, destructive = true, compact = true)
        }
    }
}

/** Все подтверждения «Входящих»: каждое открывается своим состоянием и закрывает его. */
@Composable
private fun InboxDialogs(
    viewModel: AdminViewModel,
    s: AdminState,
    twinAsk: MutableState<PoolRequest?>,
    approvingCoach: MutableState<PoolRequest?>,
    disputing: MutableState<PoolRequest?>,
    approvingRemoval: MutableState<PoolRequest?>,
    rejectingRequest: MutableState<PoolRequest?>,
    returning: MutableState<PoolRequest?>,
    returningLessons: MutableState<PoolRequest?>,
    closingDispute: MutableState<PoolRequest?>,
    absenceAsk: MutableState<AbsenceAnswerAsk?>,
    rejectingCert: MutableState<Certificate?>,
    changing: MutableState<Any?>,
    dropping: MutableState<StaffCertificate?>,
) {
    // Both outcomes close the dialog first. "Same" links the twin through markSameChild, while
    // "different" goes to askFirstMonth with TWIN_DIFFERENT.
    twinAsk.value?.let { request ->
        val close = { twinAsk.value = null }
        TwinApproveDialog(
            request,
            onSame = { twin -> close(); viewModel.markSameChild(request, twin) },
            onDifferent = { close(); viewModel.askFirstMonth(request, approve = true, twin = TWIN_DIFFERENT) },
            onClose = close,
        )
    }
    // Coach requests are approved through askFirstMonth rather than decide. The group name is
    // added in quotes only when present.
    approvingCoach.value?.let { request ->
        Confirm("Заявка тренера", "${request.who}: записать в группу тренера${request.groupName?.let { " «$it»" }.orEmpty()}?", "Одобрить", {
            approvingCoach.value = null
            viewModel.askFirstMonth(request, approve = true)
        }) { approvingCoach.value = null }
    }
    // Leaving the pool is approved directly through decide, with no first-month step.
    approvingRemoval.value?.let { request ->
        Confirm("Выход из бассейна", "${request.who} уйдёт из группы, будущие тренировки снимутся.", "Одобрить", {
            approvingRemoval.value = null
            viewModel.decide(request, approve = true)
        }) { approvingRemoval.value = null }
    }
    // Agreeing passes the chosen split together with its amount and its note, which becomes ""
    // when null.
    disputing.value?.let { request ->
        DisputeAgreeDialog(request, onAgree = { split ->
            disputing.value = null
            viewModel.decide(request, approve = true, note = split.note.orEmpty(), amount = split.amount, split = split)
        }, onClose = { disputing.value = null })
    }
    returningLessons.value?.let { request ->
        DisputeMakeupDialog(request, onSend = { lessons, comment ->
            returningLessons.value = null
            viewModel.makeupDispute(request, lessons, comment)
        }, onClose = { returningLessons.value = null })
    }
    // The dispute is closed through closeDispute, and the text promises no change to the receipt.
    closingDispute.value?.let { request ->
        Confirm("Закрыть спор", "Спор ${request.who} закроется без изменений в квитанции.", "Закрыть", {
            closingDispute.value = null
            viewModel.closeDispute(request)
        }) { closingDispute.value = null }
    }
    // NoteDialog returns null on cancel, so decide runs only with a reason. byCoach decides
    // whether the hint names the coach or the family as the reader.
    rejectingRequest.value?.let { request ->
        NoteDialog("Отклонить: ${request.who}", "Причина — её увидит ${if (request.byCoach) "тренер" else "семья"}", "Отклонить") { note ->
            rejectingRequest.value = null
            if (note != null) viewModel.decide(request, approve = false, note = note)
        }
    }
    returning.value?.let { request ->
        NoteDialog("На исправление: ${request.who}", "Что исправить в заявке", "Вернуть") { note ->
            returning.value = null
            if (note != null) viewModel.returnRequest(request, note)
        }
    }
    absenceAsk.value?.let { ask ->
        AbsenceAnswerDialog(ask, onSend = { text ->
            absenceAsk.value = null
            viewModel.answerAbsence(ask, text)
        }, onClose = { absenceAsk.value = null })
    }
    rejectingCert.value?.let { cert ->
        NoteDialog("Не принять справку", "Причина — её увидит семья", "Не принять") { note ->
            rejectingCert.value = null
            if (note != null) viewModel.reviewCertificate(cert.id, cert.athleteName ?: "Справка", cert.kind, false, note)
        }
    }
    // The change flips the decision: status "approved" leads to reject, and any other status leads
    // to approve. Example: "rejected" gives approve = true and the button "Одобрить".
    when (val decided = changing.value) {
        is PoolRequest -> {
            val approve = decided.status != "approved"
            Confirm("Поменять решение", "${decided.who}: ${if (approve) "одобрить" else "отклонить"} заявку?", if (approve) "Одобрить" else "Отклонить", {
                changing.value = null
                viewModel.decide(decided, approve = approve)
            }) { changing.value = null }
        }
        is StaffCertificate -> {
            val approve = decided.status != "approved"
            Confirm("Поменять решение", "${decided.athleteName ?: "Справка"}: ${if (approve) "принять" else "не принять"} справку?", if (approve) "Принять" else "Не принять", {
                changing.value = null
                viewModel.reviewCertificate(decided.id, decided.athleteName ?: "Справка", decided.kind, approve)
            }) { changing.value = null }
        }
    }
    dropping.value?.let { cert ->
        Confirm("Удалить справку", "${kindTitle(cert.kind)} · ${cert.athleteName.orEmpty()} пропадёт из истории.", "Удалить", {
            dropping.value = null
            viewModel.dropCertificate(cert)
        }) { dropping.value = null }
    }
    // Only first-month asks whose target is Approve are shown on this screen.
    s.firstMonth?.takeIf { it.target is FirstMonthTarget.Approve }?.let { ask ->
        FirstMonthDialog(ask, viewModel::confirmFirstMonth, viewModel::closeFirstMonth)
    }
    // Both confirming and dismissing go straight to view-model methods, so this dialog has no
    // local holder.
    s.firstMonthOldServer?.let { target ->
        Confirm("Одобрить без первого месяца", "${target.request.who}: сервер пока не спрашивает про первый месяц — одобрить как раньше?", "Одобрить", viewModel::retryOldServer, viewModel::closeOldServer)
    }
    // Both buttons call closeFirstMonthFailed, so the dialog only informs.
    s.firstMonthFailed?.let { failed ->
        Confirm("Месяц старта не записан", "${failed.child}: ${failed.reason}. Поправьте в «Квитанциях».", "Понятно", viewModel::closeFirstMonthFailed, viewModel::closeFirstMonthFailed)
    }
    s.twinRetry?.let { TwinRetryDialog(it, viewModel::approveTwinRetry, viewModel::closeTwinRetry) }
    s.loginPassword?.let { LoginPasswordDialog(it, viewModel::closeLoginPassword) }
    s.reopen?.let { SickReopenDialog(it, viewModel::reopenCertificate, viewModel::closeReopen) }
    // The recount dialog needs preview cells. When they are null, nothing is shown even though
    // recountCells is set.
    s.recountCells?.let { rc ->
        rc.preview.cells?.let { cells ->
            SickCellsDialog(
                rc.cert.id, rc.cert.athleteName ?: "Справка", rc.cert.absentFrom, rc.cert.absentTo,
                rc.preview, cells, true, viewModel::saveRecountCells, viewModel::closeRecountCells,
            )
        }
    }
}

@Composable
private fun Confirm(title: String, text: String, action: String, onYes: () -> Unit, onNo: () -> Unit) {
    // The same onNo is passed as the dialog's close action and as the cancel button, so both
    // behave alike.
    PoolDialog(title, onNo, actions = {
        PoolButton("Отмена", onNo, PoolButtonVariant.Secondary)
        PoolButton(action, onYes)
    }) {
        Text(text, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
    }
}

/** Диалог с причиной; [onDone] получает текст или null, если закрыли. */
@Composable
private fun NoteDialog(title: String, hint: String, action: String, onDone: (String?) -> Unit) {
    // The note starts empty each time the dialog enters composition and survives recomposition
    // while it stays open.
    var note by remember { mutableStateOf("") }
    // Closing the dialog or cancelling gives null. The action gives the trimmed text and is
    // enabled only for non-blank text, so callers never receive an empty reason.
    PoolDialog(title, { onDone(null) }, actions = {
        PoolButton("Отмена", { onDone(null) }, PoolButtonVariant.Secondary)
        PoolButton(action, { onDone(note.trim()) }, destructive = true, enabled = note.isNotBlank())
    }) {
        Text(hint, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(8.dp))
        // Input is cut to 1000 characters on every edit.
        PoolField(note, { note = it.take(1000) }, singleLine = false, minLines = 2)
    }
}

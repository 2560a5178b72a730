/*
 * Shows the client's notification feed, with per-note actions and the dialogs those actions open.
 * State comes from ClientViewModel. The first non-empty list fixes which notes count as unread,
 * and those go on top. Each row's buttons come from the note's data "type", through the helpers
 * above (sectionOf, fixRequestAction, guardianAskOf, coachReplyTarget, certRetryOf). Row callbacks
 * only set local remembered values, and a dialog is composed while its value is non-null. While
 * the view model holds a fix, the whole screen is replaced by the fix or documents screen.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolCardBox
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.GuardianAccessRequest
import ru.pelvovan.app.data.remote.NotificationItem

private val URL_IN_TEXT = Regex("https?://[^\\s]+")

/** The tab a notification type belongs to, or `null` when it has none. */
private fun sectionOf(type: String?): ClientSection? = when (type) {
    "lane_booking", "makeup_booked", "makeup_returned", "coach_brief",
    "slot_moved", "slot_removed", "session_canceled",
    "session_moved", "group_moved", "session_restored" -> ClientSection.Schedule

    "chat_reply", "review_reply", "review_escalated",
    "coach_note" -> ClientSection.Chat

    "receipt", "payment_due", "recalc_applied" -> ClientSection.Receipts
    "support_reply", "support_status",
    "guardian_request_declined", "guardian_request_canceled" -> ClientSection.Support
    "event_signup", "event_new", "event_changed", "event_canceled" -> ClientSection.Events
    "guardian_request", "guardian_accepted" -> ClientSection.Guardians

    "recalc_offered",
    "request_approved", "request_returned", "recovery_email_missing", "anketa_edited",
    "subscription_expiring", "athlete_expelled", "athlete_archived",
    "certificate_expiring", "certificate_missing", "certificate_uploaded",
    "guardian_request_approved",
    "certificate_reviewed", "coach_comment", "award", "hall", "media" -> ClientSection.Children

    "announcement", "group_chat", "coach_chat", "birthday" -> ClientSection.Chat

    else -> null
}

/** The fix action for a returned-request note, when that request can still be fixed. */
fun fixRequestAction(
    state: ClientState,
    note: NotificationItem,
    viewModel: ClientViewModel,
): (() -> Unit)? {
    // Any other type, or a note without data, gets no fix button.
    if (note.data?.get("type") != "request_returned") return null
    // May be null; it is used both to find the athlete and to check that the returned request is
    // the same one.
    val requestId = note.data?.get("request_id")
    // Prefers the athlete id in the note, else the athlete of the request in state.requests with
    // that id; when both are absent, null is passed on as it is.
    val athleteId = note.data?.get("athlete_id")
        ?: state.requests.firstOrNull { it.id == requestId }?.athleteId
    // No returned request for that athlete means no action.
    val request = returnedOf(state, athleteId) ?: return null
    // A different returned request is not the one this note was about.
    if (requestId != null && request.id != requestId) return null
    // Looked up by the request's own athleteId rather than the note's, and the athlete must still
    // be listed.
    val athlete = state.athletes.firstOrNull { it.id == request.athleteId } ?: return null
    // canFixReturned has the last word; a null result hides the "Исправить заявку" button in
    // NotificationRow.
    if (!canFixReturned(state, athlete, request)) return null
    // openFix sets the fix in the view model state, and ClientNotificationsScreen then swaps
    // itself for the fix screen.
    return { viewModel.openFix(request.athleteId) }
}

/** The guardian access request a note is about, if it is still in the list. */
fun guardianAskOf(state: ClientState, note: NotificationItem): GuardianAccessRequest? {
    // Other note types never get the access buttons.
    if (note.data?.get("type") != "guardian_request") return null
    // Without a request id there is nothing to match, so null.
    val id = note.data?.get("request_id") ?: return null
    // A null guardians block or a request no longer in its list gives null, and the row then shows
    // neither the warning text nor the access buttons.
    return state.guardians?.requests.orEmpty().firstOrNull { it.id == id }
}

/** A note about a coach's mark on a training can be answered inline. */
fun coachReplyTarget(state: ClientState, note: NotificationItem): CoachWrite? {
    // Only coach comments can be answered from the list.
    if (note.data?.get("type") != "coach_comment") return null
    // A listed athlete matches when the title contains their first name and, if they have a last
    // name, that as well. Otherwise the selected athlete is used, then the first one; null only
    // when there are neither.
    val athlete = athleteFromTitle(state.athletes, note.title, state.selected) ?: return null
    // coachWritable decides; if it says no, the row gets no "Ответить тренеру" button.
    if (!coachWritable(state, athlete.id)) return null
    // Taken from the athlete's first group; null when the athlete has no groups.
    val coachName = athlete.groups?.firstOrNull()?.coachName
    // Read from the "sessionId" key and may be null.
    val sessionId = note.data?.get("sessionId")
    // The Russian phrase ("in reply to the coach's comment") is passed into CoachWrite as it
    // stands.
    return CoachWrite(athlete.id, athlete.firstName, coachName, "в ответ на комментарий тренера", sessionId)
}

/** The athlete a note is about — by name in the title, else the fallback, else the first one. */
fun athleteFromTitle(
    athletes: List<Athlete>,
    title: String,
    fallback: Athlete?,
): Athlete? = athletes.firstOrNull { a ->
    title.contains(a.firstName) &&
        (a.lastName.isNullOrBlank() || title.contains(a.lastName))
} ?: fallback ?: athletes.firstOrNull()

/**
 * The athlete and certificate kind a note is about. The athlete comes from the id in the
 * note's data, else from the name in the title; the kind from the data, else from whether
 * the athlete needs a certificate.
 */
fun certRetryOf(state: ClientState, note: NotificationItem): Pair<Athlete?, CertKind> {
    // An "athleteId" in the data that matches no listed athlete also falls back to the title.
    val athlete = note.data?.get("athleteId")?.let { id -> state.athletes.find { it.id == id } }
        ?: athleteFromTitle(state.athletes, note.title, state.selected)
    // Otherwise CLEARANCE only when the athlete's certRequired is exactly false. A null athlete or
    // a certRequired of true or null gives ENTEROBIASIS.
    val kind = CertKind.entries.firstOrNull { it.key == note.data?.get("kind") }
        ?: if (athlete?.certRequired == false) CertKind.CLEARANCE else CertKind.ENTEROBIASIS
    // The athlete may be null; the caller stores it in certFor, so a null athlete opens no dialog.
    return athlete to kind
}

/**
 * Entry composable for the feed. onOpenSection and openableSections decide whether a note gets a
 * tab link. onBack is used both by the system back handler and by the header.
 */
@Composable
fun ClientNotificationsScreen(
    viewModel: ClientViewModel,
    onBack: () -> Unit,
    /** Opens the tab a note is about, when the note says which one. */
    onOpenSection: ((ClientSection) -> Unit)? = null,
    /** The tabs this user can open; notes about other tabs get no link. */
    openableSections: Set<ClientSection> = ClientSection.entries.toSet(),
) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // While a fix is open, the remember calls below are skipped. Their values (open dialogs, the
    // captured unread set) start over when the list comes back, and the load effect runs again.
    if (state.fix != null) {
        // The documents screen closes back into the fix screen, not into this list.
        if (state.documents != null) ClientDocumentsScreen(viewModel, onBack = viewModel::closeDocuments)
        else ClientFixRequestScreen(viewModel)
        // With no back handler or dialogs composed here, the fix screens own all input.
        return
    }
    // Registered only for the list view, after the early return above.
    PoolBackHandler(onBack = onBack)
    // Keyed on Unit, so it loads once each time the list enters composition; later reloads come
    // from pull-to-refresh.
    LaunchedEffect(Unit) { viewModel.loadNotifications() }
    // Non-null opens CertificateDialog for this athlete; certKind is set together with it by
    // onNewCertificate.
    var certFor by remember { mutableStateOf<Athlete?>(null) }
    // Kept between dialogs; it is overwritten by certRetryOf before each opening.
    var certKind by remember { mutableStateOf(CertKind.ENTEROBIASIS) }
    // Prefilled text of a question to the administrator; the dialog is open while it is set.
    var askPrefill by remember { mutableStateOf<String?>(null) }
    // Non-null opens WriteCoachDialog for this target.
    var writeCoach by remember { mutableStateOf<CoachWrite?>(null) }
    // True while ClearMessagesDialog is shown.
    var showClear by remember { mutableStateOf(false) }
    // The note awaiting confirmation in RemoveNoteDialog.
    var removeItem by remember { mutableStateOf<NotificationItem?>(null) }

    // Once a certificate or a question has been sent, close its dialog and acknowledge the flag.
    LaunchedEffect(state.fileSent) { if (state.fileSent) { certFor = null; viewModel.sendingSeen() } }
    // Keyed on the flag, so it runs only when askSent changes; askSeen resets it so the next send
    // triggers again.
    LaunchedEffect(state.askSent) { if (state.askSent) { askPrefill = null; viewModel.askSeen() } }

    // Which notes were unread when the list first arrived. Captured once, so they keep
    // their dot after being marked read.
    var wasUnread by remember { mutableStateOf<Set<Long>?>(null) }
    // Runs for every new list, but the null check lets only the first non-empty one be captured;
    // an empty first load captures nothing and keeps waiting.
    LaunchedEffect(state.notifications) {
        if (wasUnread == null && state.notifications.isNotEmpty()) {
            // Example: notes 5 (unread), 4 (read), 3 (unread) give {5, 3}.
            wasUnread = state.notifications.filter { it.readAt == null }.map { it.id }.toSet()
            // Asked once, right after capture; the lists that follow carry readAt, but the
            // captured set keeps the dots.
            viewModel.markMessagesRead()
        }
    }
    // Until capture this is empty and the list keeps its given order. The comparator puts notes in
    // the set first, and the stable sort keeps the order inside each group: [4 read, 5, 3] becomes
    // [5, 3, 4].
    val unread = wasUnread.orEmpty()
    // Unread notes go on top.
    val sorted = state.notifications.sortedWith { a, b ->
        (b.id in unread).compareTo(a.id in unread)
    }

    // Pull-to-refresh calls the same loader as the first-entry effect.
    PoolRefreshBox(state.notificationsLoading, onRefresh = viewModel::loadNotifications) {
        LazyColumn(Modifier.fillMaxWidth()) {
            // The header scrolls with the list as its first item.
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(
                        "Уведомления",
                        "объявления, перенос тренировки, решение по справке, квитанция",
                        onBack,
                    )
                    // The clear button is hidden when there is nothing to clear.
                    if (sorted.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                            PoolButton("Очистить", { showClear = true }, variant = PoolButtonVariant.Ghost, compact = true)
                        }
                    }
                }
            }
            // Placed as its own item so an error shows above the notes.
            item { ScreenError(state.error) }

            // Shown instead of rows, after the header and error.
            if (sorted.isEmpty()) item { PoolCardBox { InlineHint("Уведомлений пока нет") } }

            for (note in sorted) {
                // Keys by note id, so rows keep their identity when sorting or removal moves them.
                item(key = "note-${note.id}") {
                    // Notes that arrive after the capture and are still unread also get the dot
                    // through readAt. The action arguments are recomputed from the current state
                    // on each recomposition.
                    NotificationRow(
                        note = note,
                        // Unread as of when the list first arrived, so the dot stays after marking read.
                        fresh = note.id in unread || note.readAt == null,
                        onOpenFile = { id, title -> viewModel.openFile(id, title) },
                        onRemove = { removeItem = note },
                        onNewCertificate = {
                            val (athlete, kind) = certRetryOf(state, note)
                            certKind = kind
                            certFor = athlete
                        },
                        onAsk = { askPrefill = "Здравствуйте! Вопрос по отклонённой справке: " },
                        onOpenSection = onOpenSection,
                        openableSections = openableSections,
                        onFixRequest = fixRequestAction(state, note, viewModel),
                        onOpenShots = { viewModel.openMedia() },
                        replyCoach = coachReplyTarget(state, note),
                        onReplyCoach = { writeCoach = it },
                        guardianAsk = guardianAskOf(state, note),
                        guardianBusy = state.guardianBusy,
                        onGuardianAnswer = { request, accept ->
                            if (accept) viewModel.approveGuardianRequest(request)
                            else viewModel.declineGuardianRequest(request)
                        },
                    )
                }
            }

            // Bottom padding so the last row does not touch the screen edge.
            item { Spacer(Modifier.height(PoolScreenPadding)) }
        }
    }

    // Closed by onClose or by the fileSent effect; onClose also clears the estimate so the next
    // opening starts without one.
    certFor?.let { athlete ->
        CertificateDialog(
            kind = certKind,
            athleteName = athlete.fullName,
            busy = state.sendingFile,
            estimate = state.certEstimate,
            sent = state.infoOf(athlete).certificates,
            onEstimate = { from, to -> viewModel.estimateCertificate(athlete.id, from, to) },
            onSend = { type, from, to, fio, file ->
                viewModel.uploadCertificateFile(athlete, type, from, to, file, fio)
            },
            onClose = { certFor = null; viewModel.clearEstimate() },
        )
    }

    // Sends under the certificate chat topic; the sending flag is shared with certificate uploads.
    askPrefill?.let { prefill ->
        AskAdminDialog(
            prefill = prefill,
            sending = state.sendingFile,
            onSend = { viewModel.ask(it.file, it.text, ChatTopic.Cert.key) },
            onDismiss = { askPrefill = null },
        )
    }

    // The message goes to the target's athlete, with its session and booking ids.
    writeCoach?.let { target ->
        WriteCoachDialog(
            target = target,
            sending = state.chatSending,
            onSend = { text -> viewModel.writeToCoach(target.athleteId, text, target.sessionId, target.bookingId) },
            onDismiss = { writeCoach = null },
        )
    }
    // Close the coach dialog once its message has been sent; the flag is only
    // acknowledged while that dialog is open.
    LaunchedEffect(state.chatSent) {
        if (state.chatSent && writeCoach != null) { writeCoach = null; viewModel.chatSeen() }
    }

    // Gets the full list, so its counts cover every loaded note, not only the visible sort.
    if (showClear) {
        // onClear(true) clears all and onClear(false) only read notes; either way the dialog
        // closes at once.
        ClearMessagesDialog(
            state.notifications,
            onClear = { all -> viewModel.clearNotifications(all); showClear = false },
            onClose = { showClear = false },
        )
    }

    // The note is removed only on confirmation; cancel or dismiss just clears removeItem.
    removeItem?.let { note ->
        RemoveNoteDialog(
            note = note,
            onRemove = { viewModel.removeNotification(note.id); removeItem = null },
            onClose = { removeItem = null },
        )
    }

    // Composed last, so the file viewer sits over the list and the dialogs; rows open it through
    // openFile.
    state.viewing?.let { viewing ->
        FileViewer(viewing, onClose = viewModel::closeFile)
    }
}

/**
 * Confirmation for removing one note; only the destructive button calls onRemove, while cancel and
 * dismiss both call onClose.
 */
@Composable
fun RemoveNoteDialog(
    note: NotificationItem,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    PoolDialog(
        title = "Убрать сообщение?",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Убрать", onRemove, destructive = true)
        },
    ) {
        // Tells the user that receipts and certificates stay in the «Дети» tab even after the note
        // is gone.
        DialogText(
            "«${note.title}» от ${shortDayTime(note.createdAt)} исчезнет из списка, вернуть его нельзя. " +
                "Квитанции и справки остаются в «Детях».",
            Neutral700,
        )
    }
}

/**
 * Offers clearing only read notes or all notes; the dialog's own row holds just the cancel button.
 */
@Composable
fun ClearMessagesDialog(
    notes: List<NotificationItem>,
    onClear: (all: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Example: 7 notes with 3 read show "Прочитанные · 3" and "Все · 7"; with none read, only the
    // second button appears.
    val read = notes.count { it.readAt != null }
    PoolDialog(
        title = "Удалить сообщения?",
        onDismiss = onClose,
        actions = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) },
    ) {
        DialogText(
            "Дела не пропадут: квитанции и справки останутся на своих местах.",
            Neutral700,
        )
        Spacer(Modifier.height(14.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Hidden when no note is read, since clearing read notes would do nothing.
            if (read > 0) PoolButton("Прочитанные · $read", { onClear(false) }, PoolButtonVariant.Secondary, fullWidth = true)
            PoolButton("Все · ${notes.size}", { onClear(true) }, PoolButtonVariant.Secondary, destructive = true, fullWidth = true)
        }
    }
}

/**
 * One note: unread dot, title, linkified body, time, then action buttons and a remove button.
 * Receipt, QR, coach reply and rules buttons are independent. Of guardian access, fixing the
 * request, certificate retry and tab link, only the first that applies is shown.
 */
@Composable
fun NotificationRow(
    note: NotificationItem,
    fresh: Boolean,
    onOpenFile: (id: String, title: String) -> Unit,
    onRemove: () -> Unit,
    onNewCertificate: () -> Unit,
    onAsk: () -> Unit,
    onOpenSection: ((ClientSection) -> Unit)?,
    openableSections: Set<ClientSection>,
    onFixRequest: (() -> Unit)? = null,
    onOpenShots: (() -> Unit)? = null,
    replyCoach: CoachWrite? = null,
    onReplyCoach: (CoachWrite) -> Unit = {},
    guardianAsk: GuardianAccessRequest? = null,
    guardianBusy: Boolean = false,
    onGuardianAnswer: (GuardianAccessRequest, Boolean) -> Unit = { _, _ -> },
) {
    // A note without data has a null type, which sectionOf maps to no tab.
    val type = note.data?.get("type")
    // A rejected certificate offers to upload a new one or to ask the administrator.
    val certReject = type == "certificate_reviewed" && note.data?.get("decision") == "rejected"
    // Only tabs this user can open get a link.
    val section = sectionOf(type)?.takeIf { it in openableSections }
    // Opens as a receipt titled with the note's title.
    val attachmentId = note.attachmentId
    val qrAttachmentId = note.qrAttachmentId
    // Only http(s) rules links are opened.
    val rulesUrl = note.data?.get("rules_url")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    // Read during composition, since the click lambda cannot read composition locals.
    val openLink = LocalUriHandler.current

    // The dot, the content column and the remove button sit in one row, top-aligned.
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Top) {
        // Unread marker.
        Box(Modifier.padding(top = 8.dp).size(9.dp)) {
            // The outer 9 dp box stays even without the dot, so read and unread rows align.
            if (fresh) Box(Modifier.size(9.dp).clip(CircleShape).background(Cyan700))
        }
        Spacer(Modifier.width(11.dp))
        // Weight 1 gives the text the leftover width and keeps × at the end.
        Column(Modifier.weight(1f)) {
            Text(note.title, style = MaterialTheme.typography.titleMedium)
            // Only the body is linkified; the title stays plain text.
            Text(linkified(note.body), color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(top = 3.dp))
            Text(shortDayTime(note.createdAt), color = Neutral700, fontSize = 11.5.sp,
                lineHeight = 15.sp, modifier = Modifier.padding(top = 4.dp))
            // This warning goes with the access buttons below and uses the same condition.
            if (guardianAsk != null) {
                Text(
                    "Дайте доступ, только если узнаёте этого человека: номер телефона бассейн не проверяет.",
                    color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // Repeats the conditions of every button below, so the padded FlowRow appears only
            // when at least one button will.
            if (
                attachmentId != null || qrAttachmentId != null || certReject ||
                rulesUrl != null || onFixRequest != null || replyCoach != null ||
                guardianAsk != null || (section != null && onOpenSection != null)
            ) {
                // Actions wrap onto further lines on narrow screens.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) {
                    if (attachmentId != null) PoolButton(
                        "Открыть квитанцию",
                        { onOpenFile(attachmentId, note.title) },
                        PoolButtonVariant.Secondary,
                        compact = true,
                    )
                    // Shown with a fixed title instead of the note title.
                    if (qrAttachmentId != null) PoolButton(
                        "Показать QR",
                        { onOpenFile(qrAttachmentId, "QR для оплаты") },
                        PoolButtonVariant.Ghost,
                        compact = true,
                    )
                    if (replyCoach != null) PoolButton(
                        "Ответить тренеру",
                        { onReplyCoach(replyCoach) },
                        PoolButtonVariant.Secondary,
                        compact = true,
                    )
                    // Both buttons are disabled while any guardian answer is in progress.
                    if (guardianAsk != null) {
                        // Example: a "request_returned" note maps to the Children tab, but with a
                        // fix action it shows only "Исправить заявку"; without one it falls
                        // through to the tab link.
                        PoolButton("Дать доступ", { onGuardianAnswer(guardianAsk, true) },
                            PoolButtonVariant.Secondary, enabled = !guardianBusy, compact = true)
                        PoolButton("Не давать", { onGuardianAnswer(guardianAsk, false) },
                            PoolButtonVariant.Ghost, enabled = !guardianBusy, compact = true)
                    } else if (onFixRequest != null) PoolButton("Исправить заявку", onFixRequest, PoolButtonVariant.Primary, compact = true)
                    else if (certReject) {
                        PoolButton("Загрузить новую", onNewCertificate, PoolButtonVariant.Primary, compact = true)
                        PoolButton("Спросить администратора", onAsk, PoolButtonVariant.Ghost, compact = true)
                    } else if (section != null && onOpenSection != null) {
                        // A media note opens the shots before switching to the tab.
                        val shots = type == "media" && onOpenShots != null
                        PoolButton(
                            if (shots) "Открыть снимки" else "Открыть раздел",
                            {
                                // The shots open before the tab switch.
                                if (shots) onOpenShots?.invoke()
                                onOpenSection(section)
                            },
                            PoolButtonVariant.Ghost,
                            compact = true,
                        )
                    }
                    // Any exception openUri throws is swallowed, so the tap then does nothing.
                    if (rulesUrl != null) PoolButton(
                        "Правила бассейна",
                        { runCatching { openLink.openUri(rulesUrl) } },
                        PoolButtonVariant.Ghost,
                        compact = true,
                    )
                }
            }
        }
        Spacer(Modifier.width(6.dp))
        // Only asks to remove via RemoveNoteDialog; nothing is deleted here.
        PoolButton("×", onRemove, PoolButtonVariant.Ghost, compact = true)
    }
}

/** Turns the http(s) URLs in a notification body into underlined links. */
private fun linkified(body: String): AnnotatedString = buildAnnotatedString {
    // Index in body just past the last URL emitted.
    var at = 0
    // Matches come in order and do not overlap, so plain text and links alternate.
    for (match in URL_IN_TEXT.findAll(body)) {
        // Trailing punctuation belongs to the sentence, not to the URL.
        val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', '»')
        // Plain text between the previous URL and this one.
        append(body.substring(at, match.range.first))
        // The returned index lets pop close exactly this link span.
        val pushed = pushLink(
            LinkAnnotation.Url(
                url,
                TextLinkStyles(
                    SpanStyle(color = Cyan700, textDecoration = TextDecoration.Underline),
                ),
            ),
        )
        // The finally makes the span close even if append throws.
        try {
            append(url)
        } finally {
            pop(pushed)
        }
        at = match.range.first + url.length
    }
    // The tail after the last URL; with no URLs, the whole body is plain text.
    append(body.substring(at))
}

/*
 * Builds the parent's list of things to do and renders it as the home inbox, each row with the
 * actions suited to its kind. `inboxItems` turns `ClientState` into `InboxItem`s: returned
 * requests, access requests from a second parent, certificate problems, makeups, recalculation
 * offers, unpaid receipts, reviews, coach substitutions and pending transfers. It then sorts
 * urgent items first. `ClientHomeScreen` rebuilds that list whenever state changes and keeps the
 * open dialogs in local remembered state. Buttons set that state or call the view model, and the
 * dialogs drawn after the list act on it. While a request fix is open, the whole screen gives way
 * to the fix or documents screen.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.InboxRow
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.datelineToday
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.MakeupSlot
import ru.pelvovan.app.data.remote.PendingReview
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.ui.common.recalcCardLines

/**
 * Дела родителя на сегодня: что вернули, что оплатить, какая справка нужна, кого пустить вторым
 * родителем, что восстановить и оценить. Новые дела приходят и уведомлением.
 */
internal fun inboxItems(state: ClientState, today: String): List<InboxItem> = buildList {
    // The closing sort puts urgent items first, because `!urgent` is false for them, and then
    // orders by `InboxKind` declaration order. Items of equal rank keep the order in which they
    // were added, since `sortedWith` is stable.
    val athletes = state.athletes
    // Null when the id is null or no loaded child matches, so items about unknown children still
    // appear, just without a child attached.
    fun athlete(id: String?) = athletes.firstOrNull { it.id == id }
    // Заявки, которые администратор вернул на исправление.
    state.requests.filter { it.status == "returned" }.forEach { r ->
        add(
            InboxItem(
                key = "returned-${r.id}", kind = InboxKind.Returned, status = RowStatus.Crit,
                title = "Заявку вернули на исправление",
                body = listOfNotNull(r.who, r.groupName?.let { "«$it»" }).joinToString(" · "),
                quote = r.reviewNote?.takeIf { it.isNotBlank() }?.let { "«$it»" },
                urgent = true, athlete = athlete(r.athleteId),
            ),
        )
    }
    // Заявки на доступ от второго родителя.
    state.guardians?.requests.orEmpty().forEach { g ->
        val a = athlete(g.athleteId)
        // An empty or blank name falls back to "Second parent". When the child is unknown, the
        // body shows the general caution instead of what access would grant.
        add(
            InboxItem(
                key = "guardian-${g.id}", kind = InboxKind.GuardianRequest, status = RowStatus.Wait,
                title = "${g.name?.takeIf { it.isNotBlank() } ?: "Второй родитель"} просит доступ" + (a?.let { " к ${nameGenitive(it.firstName)}" } ?: ""),
                body = a?.let(::guardianAccessWhat) ?: GuardianAskCaution,
                urgent = true, athlete = a, guardianRequest = g,
            ),
        )
    }
    // Each child can add a certificate item, a makeup item and one item per recalculation offer.
    athletes.forEach { a ->
        val info = state.infoOf(a)
        // Допуск к воде: справка отсутствует, просрочена или скоро кончится.
        val issue = admissionIssue(a.certValidTo, today, a.certRequired, a.cleared, a.healthStatus)
        // Skipped while a certificate is pending review or the child is expelled. The "expires
        // soon" check is the alternative branch and needs no issue at all, so a child never gets
        // both certificate items.
        if (issue != null && !info.certPending && a.expelledNow == null) {
            add(
                InboxItem(
                    key = "cert-${a.id}", kind = InboxKind.CertMissing, status = RowStatus.Crit,
                    title = cap(issue), body = "${a.fullName} — без справки к воде не допустят.",
                    urgent = true, athlete = a,
                ),
            )
        } else if (issue == null && a.certRequired != false && a.certValidTo != null && a.certValidTo <= shiftDays(today, 14)) {
            // Requires no explicit `certRequired == false` and a known end date. The end date is
            // compared with `<=` against today plus 14 days, so a certificate ending exactly 14
            // days ahead is included.
            add(
                InboxItem(
                    key = "cert-soon-${a.id}", kind = InboxKind.CertSoon, status = RowStatus.Wait,
                    title = "Справка на энтеробиоз до ${formatDate(a.certValidTo)}",
                    body = "${a.fullName} — загрузите новую заранее, чтобы не пропустить тренировки.",
                    athlete = a,
                ),
            )
        }
        // Восстановления: пропуски, которые можно отходить в другой группе.
        if (a.makeupLeft > 0) {
            // The makeup item becomes urgent once its deadline is within 7 days of today. Without
            // a deadline it never becomes urgent.
            val until = info.makeupExpiresOn
            add(
                InboxItem(
                    key = "makeup-${a.id}", kind = InboxKind.Makeup, status = RowStatus.Info,
                    title = "Можно восстановить ${plural(a.makeupLeft, "тренировку", "тренировки", "тренировок")}",
                    body = a.fullName + (until?.let { " · до ${formatDate(it)}" } ?: ""),
                    urgent = until != null && until <= shiftDays(today, 7), athlete = a,
                ),
            )
        }
        // Предложения перерасчёта по больничному.
        info.recalc?.items.orEmpty().forEach { offer ->
            add(
                InboxItem(
                    key = "recalc-${offer.id}", kind = InboxKind.Recalc, status = RowStatus.Info,
                    title = "Перерасчёт по больничному",
                    body = (listOf(a.fullName) + recalcCardLines(offer)).joinToString("\n"),
                    athlete = a, offer = offer,
                ),
            )
        }
    }
    // Неоплаченные квитанции; после отчисления о деньгах договариваются с администратором.
    val disputed = state.disputedIds
    // Skips paid receipts, those with `paidIn` set and those held after expulsion. A disputed
    // receipt is shown as waiting rather than critical, and it names the dispute in its body.
    state.familyReceipts.filter { !it.paid && it.paidIn == null && !heldAfterExpel(it, athletes) }.forEach { r ->
        add(
            InboxItem(
                key = "receipt-${r.id}", kind = InboxKind.Receipt,
                status = if (r.id in disputed) RowStatus.Wait else RowStatus.Crit,
                title = receiptTitle(r),
                body = listOfNotNull(r.athleteName, receiptShortfall(r), if (r.id in disputed) "оспорена, ждёт решения администратора" else null).joinToString(" · "),
                athlete = athlete(r.athleteId), receipt = r, disputed = r.id in disputed,
            ),
        )
    }
    // Тренировки, которые просят оценить.
    state.pendingReviews.forEach { rv ->
        add(
            InboxItem(
                key = "review-${rv.sessionId}-${rv.athleteId}", kind = InboxKind.Review, status = RowStatus.Info,
                title = "Как прошла тренировка?",
                body = "${rv.athleteName} · «${rv.groupName}», ${formatDayTime(rv.startsAt)}",
                athlete = athlete(rv.athleteId), review = rv,
            ),
        )
    }
    // Замены тренера на ближайших тренировках.
    state.visits.filter { it.substitutedFrom != null && it.sessionStatus != "canceled" && (poolDay(it.startsAt) ?: "") >= today }.forEach { v ->
        add(
            InboxItem(
                key = "substitute-${v.bookingId}", kind = InboxKind.Substitute, status = RowStatus.Info,
                title = "Тренировку проведёт ${v.coachName ?: "другой тренер"}",
                body = "${v.athleteName} · «${v.groupName}», ${formatDayTime(v.startsAt)} · вместо ${v.substitutedFrom}",
                athlete = athlete(v.athleteId),
            ),
        )
    }
    // Переводы в другую группу, которые ждут решения.
    state.requests.filter { it.kind == "transfer" && it.status == "pending" }.forEach { r ->
        add(
            InboxItem(
                key = "transfer-${r.id}", kind = InboxKind.Transfer, status = RowStatus.Wait,
                title = "Перевод ждёт решения",
                body = listOfNotNull(r.who, r.groupName?.let { "в «$it»" }).joinToString(" "),
                athlete = athlete(r.athleteId),
            ),
        )
    }
}.sortedWith(compareBy({ !it.urgent }, { it.kind.ordinal }))

/**
 * A start time that cannot be read gives null. The substitution filter turns that into an empty
 * string, which compares below today, so such visits are dropped.
 */
private fun poolDay(value: String): String? = ru.pelvovan.app.core.design.poolDate(value)

/**
 * «Дела»: всё, что ждёт родителя, с кнопкой для каждого дела. Вкладка входящих
 * у клиента; счётчик на вкладке — [ClientState.inboxCount].
 */
@Composable
fun ClientHomeScreen(viewModel: ClientViewModel, onOpenSection: (ClientSection) -> Unit = {}) {
    // The `State` holder itself is kept because the access buttons take it and read the latest
    // state when they need it.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // The items are rebuilt only when state changes, so `today()` is read at that moment and not
    // on each recomposition.
    val items = remember(state) { inboxItems(state, today()) }
    // Открытые диалоги дел.
    var certFor by remember { mutableStateOf<Athlete?>(null) }
    // The certificate kind is chosen when the upload button is pressed and read by
    // `CertificateDialog`.
    var certKind by remember { mutableStateOf(CertKind.ENTEROBIASIS) }
    // Pairs the receipt with its child; the child can be null, and the dialog then falls back to
    // the receipt's own name.
    var qrFor by remember { mutableStateOf<Pair<Athlete?, ReceiptItem>?>(null) }
    var disputeFor by remember { mutableStateOf<ReceiptItem?>(null) }
    var paidWait by remember { mutableStateOf(false) }
    var slotsFor by remember { mutableStateOf<Athlete?>(null) }
    // A non-empty text opens the ask-admin dialog pre-filled with it; an empty string closes it.
    // The holder is passed to row helpers that fill it.
    val askPrefill = remember { mutableStateOf("") }
    // A non-null review opens `RateDialog`. The holder is passed to the row button that sets it.
    val rateFor = remember { mutableStateOf<PendingReview?>(null) }

    // A completed upload closes the certificate dialog, and the effect then tells the view model
    // the result was seen.
    LaunchedEffect(state.fileSent) { if (state.fileSent) { certFor = null; viewModel.sendingSeen() } }
    // A sent question clears the prefill, which closes the ask dialog, and then reports it seen.
    LaunchedEffect(state.askSent) { if (state.askSent) { askPrefill.value = ""; viewModel.askSeen() } }

    // An open fix replaces this screen entirely. From there, documents opened during the fix show
    // on top of it, and their back only closes the documents, returning to the fix.
    if (state.fix != null) {
        if (state.documents != null) ClientDocumentsScreen(viewModel, onBack = viewModel::closeDocuments)
        else ClientFixRequestScreen(viewModel)
        return
    }

    Box(Modifier.fillMaxSize()) {
        PoolRefreshBox(state.loading, viewModel::refresh) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        ScreenHeader("Дела", subtitle = datelineToday())
                    }
                }
                item { ScreenError(state.error) }
                // The all-done state shows only after loading, so it does not flash while items
                // are still arriving.
                if (items.isEmpty() && !state.loading) item(content = ComposableSingletonsClientScreensKt.allDoneEmptyState)
                // Item keys embed ids and kind prefixes, so each item's key is unique within the
                // list.
                items(items, key = { it.key }) { item ->
                    val variant = if (item.urgent) PoolButtonVariant.Primary else PoolButtonVariant.Secondary
                    // A null kind means an information-only row, which gets no action area at all.
                    val kind = inboxAction(item)
                    InboxRow(item.status, item.title, item.body, item.quote, highlighted = item.urgent, action = if (kind == null) null else ({
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            when (kind) {
                                InboxKind.Returned -> PoolButton("Исправить и отправить", { viewModel.openFix(item.athlete?.id) }, variant, compact = true)
                                InboxKind.CertMissing, InboxKind.CertSoon -> PoolButton(
                                    if (kind == InboxKind.CertMissing) "Загрузить справку" else "Загрузить новую",
                                    {
                                        // A child whose certificate is marked not required uploads
                                        // a clearance instead of the enterobiasis certificate.
                                        certKind = if (item.athlete?.certRequired == false) CertKind.CLEARANCE else CertKind.ENTEROBIASIS
                                        certFor = item.athlete
                                    },
                                    variant, compact = true,
                                )
                                InboxKind.Receipt -> {
                                    // `inboxItems` always sets `receipt` on Receipt items, so the
                                    // assertion holds for this branch.
                                    val rc = item.receipt!!
                                    PoolButton("Показать QR", {
                                        qrFor = item.athlete to rc
                                        // Opens the QR attachment in the file viewer, if there is
                                        // one. `QrDialog` receives `state.viewing` and shows it,
                                        // while the generic viewer below stays hidden.
                                        rc.qrAttachmentId?.let { viewModel.openFile(it, "QR для оплаты") }
                                    }, variant, compact = true)
                                    PoolButton("Я оплатил", { paidWait = true }, PoolButtonVariant.Secondary, compact = true)
                                    // A dispute is offered only once per receipt and only when the
                                    // receipt has a child id, since `disputeReceipt` is called
                                    // with it.
                                    if (!item.disputed && rc.athleteId != null) {
                                        PoolButton("Оспорить", { disputeFor = rc }, PoolButtonVariant.Ghost, compact = true)
                                    }
                                }
                                InboxKind.GuardianRequest -> InboxRowAccessButtons(item, viewModel, variant, stateHolder)
                                InboxKind.Makeup -> {
                                    PoolButton("Куда можно прийти", {
                                        // Starts loading slots and opens the dialog at once. The
                                        // dialog shows whatever `state.makeupSlots` holds until
                                        // the load finishes.
                                        item.athlete?.let { a -> viewModel.loadSlots(a); slotsFor = a }
                                    }, variant, compact = true)
                                    // The action is remembered per item, so the same lambda is
                                    // reused across recompositions.
                                    PoolButton("Написать администратору", remember(item) { InboxRowAskAdminAction(item, askPrefill) }, PoolButtonVariant.Ghost, compact = true)
                                }
                                InboxKind.Recalc -> InboxRowAskButton(item, askPrefill)
                                InboxKind.Review -> InboxRowRateButton(item, variant, rateFor)
                                else -> Unit
                            }
                        }
                    }))
                }
                item(content = ComposableSingletonsClientScreensKt.spacer24)
            }
        }
        PoolToastHost(state.message, viewModel::dismissMessage)
    }

    ClientPhotoConsentPrompt(viewModel)
    SecondParentAskHost(viewModel, state)

    // While this dialog is open, estimates and uploads are tied to the chosen child. Closing it
    // also clears the estimate so the next child starts fresh.
    certFor?.let { athlete ->
        CertificateDialog(
            kind = certKind,
            athleteName = athlete.fullName,
            busy = state.sendingFile,
            estimate = state.certEstimate,
            sent = state.infoOf(athlete).certificates,
            onEstimate = { from, to -> viewModel.estimateCertificate(athlete.id, from, to) },
            onSend = { kind, from, to, analysis, file -> viewModel.uploadCertificateFile(athlete, kind, from, to, file, analysis) },
            onClose = { certFor = null; viewModel.clearEstimate() },
        )
    }
    qrFor?.let { (athlete, rc) ->
        QrDialog(rc, athlete?.fullName ?: rc.athleteName.orEmpty(), state.viewing) { qrFor = null; viewModel.closeFile() }
    }
    // The comment is sent only when the receipt has a child id, matching the condition under which
    // the dispute button is shown.
    disputeFor?.let { rc ->
        DisputeDialog(rc, onSend = { comment -> rc.athleteId?.let { viewModel.disputeReceipt(it, rc.period, comment) } }, onDismiss = { disputeFor = null })
    }
    if (paidWait) PaidWaitDialog { paidWait = false }
    slotsFor?.let { athlete ->
        MakeupSlotsDialog(
            athlete = athlete,
            slots = state.makeupSlots,
            busy = state.makeupBooking,
            onBook = { slot -> viewModel.bookMakeup(athlete.id, slot) { slotsFor = null } },
            onClose = { slotsFor = null },
        )
    }
    // Questions go out under the schedule chat topic. The shared `sendingFile` flag serves as the
    // dialog's busy state.
    if (askPrefill.value.isNotEmpty()) {
        AskAdminDialog(
            prefill = askPrefill.value,
            sending = state.sendingFile,
            onSend = { viewModel.ask(it.file, it.text, ChatTopic.Schedule.key) },
            onDismiss = { askPrefill.value = "" },
        )
    }
    // The dialog closes as soon as a rating is sent, without waiting for the view model's result.
    rateFor.value?.let { review ->
        RateDialog(review, onSend = { rating, text -> viewModel.rate(review, rating, text); rateFor.value = null }, onClose = { rateFor.value = null })
    }
    // The generic viewer is suppressed while the QR dialog is open, so the same file is not shown
    // twice.
    if (qrFor == null) state.viewing?.let { FileViewer(it, viewModel::closeFile) }
}

/** У дела есть кнопки, кроме замен и переводов — о них только сообщаем. */
private fun inboxAction(item: InboxItem): InboxKind? = item.kind.takeIf { it != InboxKind.Substitute && it != InboxKind.Transfer }

/** Тренировки, куда можно прийти на восстановление. */
@Composable
internal fun MakeupSlotsDialog(
    athlete: Athlete,
    slots: List<MakeupSlot>,
    busy: Boolean,
    onBook: (MakeupSlot) -> Unit,
    onClose: () -> Unit,
) {
    // While a booking is in progress, neither tapping outside nor the close button dismisses the
    // dialog.
    PoolDialog(
        title = "Куда можно прийти",
        onDismiss = { if (!busy) onClose() },
        actions = { PoolButton("Закрыть", onClose, PoolButtonVariant.Secondary, enabled = !busy) },
    ) {
        DialogText("${athlete.fullName} · тренировки со свободным местом в ближайшие две недели.", Neutral700)
        Spacer(Modifier.height(10.dp))
        // The empty-list text appears above the (then empty) slot loop, so the dialog never looks
        // blank.
        if (slots.isEmpty()) {
            DialogText("Свободных мест пока нет — загляните позже или напишите администратору.", Neutral700)
        }
        slots.forEach { slot ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(formatDayTime(slot.startsAt), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                    NoteText(
                        listOfNotNull("«${slot.groupName}»", slot.coachName, slot.lane?.let { "дорожка $it" }, "мест: ${slot.free}").joinToString(" · "),
                    )
                }
                // Booking needs a free place and no booking in flight. A slot with `free` at 0
                // still shows, but its button is disabled.
                PoolButton("Записаться", { onBook(slot) }, PoolButtonVariant.Secondary, enabled = !busy && slot.free > 0, compact = true)
            }
        }
    }
}

/** Оценка тренировки: от 1 до 5 и необязательный отзыв. */
@Composable
internal fun RateDialog(review: PendingReview, onSend: (Int, String) -> Unit, onClose: () -> Unit) {
    // Rating and text are keyed on the review, so opening a different review starts again at 0 and
    // empty. The send button stays disabled until a rating of 1 to 5 is picked.
    var rating by remember(review) { mutableStateOf(0) }
    var text by remember(review) { mutableStateOf("") }
    PoolDialog(
        title = "Как прошла тренировка?",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Отправить", { onSend(rating, text) }, enabled = rating > 0)
        },
    ) {
        DialogText("${review.athleteName} · «${review.groupName}», ${formatDayTime(review.startsAt)}", Neutral700)
        Spacer(Modifier.height(10.dp))
        // The selected number is drawn as the primary button, and tapping another number replaces
        // the rating.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..5).forEach { n ->
                PoolButton("$n", { rating = n }, if (n == rating) PoolButtonVariant.Primary else PoolButtonVariant.Secondary, compact = true)
            }
        }
        Spacer(Modifier.height(10.dp))
        // Input beyond 1000 characters is cut off as it is typed or pasted.
        PoolField(text, { text = it.take(1000) }, "Отзыв", placeholder = "необязательно", singleLine = false, minLines = 2)
    }
}

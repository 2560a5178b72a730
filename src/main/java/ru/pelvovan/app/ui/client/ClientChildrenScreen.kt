/*
 * Renders the parent's «Дети» section for the selected child: a home view with a card, badge
 * tiles, a photo summary and actions, plus parts for makeups, documents, visits and requests.
 * ClientChildrenScreen reads ClientState from the view model and picks what to show in a fixed
 * order: full-screen forms held in state, then an empty or loading state, then the transfer
 * screen, then the Pay and Awards screens, and only then the list. The open part lives in local
 * saveable state, while data changes go through ClientViewModel calls. The LazyListScope helpers
 * only add items to that list, and the row composables at the end format one month, visit or
 * certificate.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.CertChip
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.HomeTile
import ru.pelvovan.app.core.design.HomeTiles
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.HistoryVisit
import ru.pelvovan.app.data.remote.MonthStatus
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.resources.ic_doc
import ru.pelvovan.app.resources.ic_medal
import ru.pelvovan.app.resources.ic_notebook
import ru.pelvovan.app.resources.ic_receipt
import ru.pelvovan.app.resources.ic_tray
import ru.pelvovan.app.resources.tile_client_awards
import ru.pelvovan.app.resources.tile_kid_docs
import ru.pelvovan.app.resources.tile_kid_edit
import ru.pelvovan.app.resources.tile_kid_pay
import ru.pelvovan.app.resources.tile_kid_requests
import ru.pelvovan.app.resources.tile_kid_training
import ru.pelvovan.app.resources.tile_kid_transfer
import ru.pelvovan.app.resources.tile_kid_visits

/**
 * «Дети»: карточка ребёнка и его разделы плитками — восстановления, оплата, допуск и бумаги,
 * посещения, успехи, заявки, другая группа, анкета. Без детей — запись ребёнка.
 */
@Composable
fun ClientChildrenScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    // The lifecycle-aware collector stops collecting while the screen is below the started state;
    // the delegate below reads the current value on each recomposition.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Null means the child home view. The chosen part and the transfer flag are saveable and
    // survive configuration changes, while the pending removal below uses plain remember and is
    // dropped then.
    var part by rememberSaveable { mutableStateOf<KidsPart?>(null) }
    var transfer by rememberSaveable { mutableStateOf(false) }
    var removing by remember { mutableStateOf<Athlete?>(null) }
    // Keyed on Unit, so media loading starts once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadMedia() }

    // Открытые формы заслоняют раздел целиком; «назад» закрывает их по одной.
    when {
        // The first matching state wins: documents, then the fix form, then signup, then media.
        // Each branch returns early, so nothing below is composed while a form is open, including
        // the back handler.
        state.documents != null -> { ClientDocumentsScreen(viewModel, onBack = viewModel::closeDocuments); return }
        state.fix != null -> { ClientFixRequestScreen(viewModel); return }
        state.signup != null -> {
            // Signup is the only form whose back handling is registered here; the other forms get
            // their close callback passed in.
            PoolBackHandler(onBack = viewModel::closeSignup)
            ClientSignupScreen(viewModel)
            return
        }
        state.mediaOpen -> { ClientMediaScreen(viewModel, onBack = viewModel::closeMedia); return }
    }
    val athlete = state.selected
    // With no selected child or an empty list, the screen shows a loader while loading and the
    // signup form otherwise, and back leaves the section.
    if (athlete == null || state.athletes.isEmpty()) {
        PoolBackHandler(onBack = onBack)
        if (state.loading) Box(Modifier.fillMaxSize()) { ScreenLoader() } else ClientSignupScreen(viewModel)
        return
    }
    if (transfer) {
        // The transfer screen's callback only clears the local flag, which brings the list back.
        ClientTransferScreen(viewModel) { transfer = false }
        return
    }
    when (part) {
        // Pay and Awards replace the whole list. Awards registers its own back handler that
        // returns to the home view, while Pay receives only the close callback. Other parts fall
        // through and are drawn inside the list below.
        KidsPart.Pay -> { ClientReceiptsScreen(viewModel) { part = null }; return }
        KidsPart.Awards -> { PoolBackHandler { part = null }; ClientAwardsScreen(viewModel) { part = null }; return }
        else -> Unit
    }
    // Back first leaves an open part for the child home and only then leaves the section; the
    // header's back arrow follows the same rule.
    PoolBackHandler(onBack = { if (part != null) part = null else onBack() })
    val info = state.infoOf(athlete)

    Box(Modifier.fillMaxSize()) {
        // The pull-to-refresh indicator follows state.loading, and a pull calls refresh on the
        // view model.
        PoolRefreshBox(state.loading, viewModel::refresh) {
            LazyColumn(Modifier.fillMaxWidth()) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        // Inside a part, the title is the part's title with the child's full name
                        // as subtitle; on the home view it is «Дети» with no subtitle.
                        ScreenHeader(part?.title ?: "Дети", subtitle = if (part != null) athlete.fullName else null, onBack = { if (part != null) part = null else onBack() })
                    }
                }
                // The child switcher appears only with two or more children; with one there is
                // nothing to switch.
                if (state.athletes.size > 1) {
                    item {
                        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
                            // The selection handler is created once per view model instance and
                            // reused across recompositions.
                            PoolSegment(state.athletes, athlete, { it.firstName }, remember(viewModel) { ClientProgressSelectAthlete(viewModel) })
                        }
                    }
                }
                item { ScreenError(state.error) }
                // Pay and Awards never reach here because they returned above, so the else branch
                // covers them.
                when (part) {
                    null -> childHome(athlete, state, viewModel, onPart = { part = it }, onTransfer = { transfer = true }, onRemove = { removing = athlete })
                    KidsPart.Makeup -> makeupPart(athlete, info, state, viewModel)
                    KidsPart.Docs -> docsPart(athlete, info, viewModel)
                    KidsPart.Visits -> visitsPart(info, state)
                    KidsPart.Requests -> requestsPart(athlete, state, viewModel)
                    else -> Unit
                }
                item(content = ComposableSingletonsClientProgressScreenKt.spacer24)
            }
        }
    }
    // These prompts and the removal dialog are composed on top of every part, not only the home
    // view.
    ClientPhotoConsentPrompt(viewModel)
    SecondParentAskHost(viewModel, state)
    // The title puts the first name in the accusative through nameAccusative, e.g. «Маша» becomes
    // «Машу». Confirming sends the request and closes the dialog at once; the button is disabled
    // while the view model is busy.
    removing?.let { a ->
        PoolDialog(
            title = "Убрать ${nameAccusative(a.firstName)} из списка?",
            onDismiss = { removing = null },
            actions = {
                PoolButton("Отмена", { removing = null }, PoolButtonVariant.Secondary)
                PoolButton("Попросить", { viewModel.removeChild(a); removing = null }, destructive = true, enabled = !state.busy)
            },
        ) { ComposableSingletonsClientScreensKt.removeChildRequestText(this) }
    }
}

/** Карточка ребёнка, плитки разделов и снимки от тренера. */
private fun LazyListScope.childHome(
    athlete: Athlete,
    state: ClientState,
    viewModel: ClientViewModel,
    onPart: (KidsPart) -> Unit,
    onTransfer: () -> Unit,
    onRemove: () -> Unit,
) {
    val info = state.infoOf(athlete)
    item(key = "child-card") {
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Text(athlete.fullName, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
            // Each group becomes one line such as «Group» · coach; a null coachName is dropped by
            // listOfNotNull, leaving only the quoted group name.
            athlete.groups.orEmpty().forEach { g ->
                NoteText(listOfNotNull("«${g.name}»", g.coachName).joinToString(" · "))
            }
            athlete.expelledNow?.let { NoteText("${it.text}. Вернуться в группу — «Заявки в работе» или «Другая группа».", Magenta700) }
            // A pending request is mentioned only while it is still waiting.
            athlete.pendingRequest?.takeIf { it.waiting }?.let { NoteText("Заявка в «${it.group}» ждёт решения.", Cyan700) }
            if (athlete.guarded) GuardedNote(athlete)
            Spacer(Modifier.height(6.dp))
            // The chip gets today's date to compare with certValidTo, along with the required,
            // cleared and health flags.
            CertChip(athlete.certValidTo, today(), required = athlete.certRequired, cleared = athlete.cleared, healthStatus = athlete.healthStatus)
        }
    }
    item(key = "child-tiles") {
        // unpaidReceipts gets only this child's receipts and this child, so the Pay badge counts
        // this child alone.
        val unpaid = unpaidReceipts(info.receipts, listOf(athlete))
        // Counts this child's requests in pending, returned or draft status; for example pending,
        // approved and returned give a badge of 2.
        val pending = state.requests.count { it.athleteId == athlete.id && it.status in setOf("pending", "returned", "draft") }
        val tiles = buildList {
            // The makeup tile appears only when makeups are left or credits exist; its badge is
            // the number left.
            if (athlete.makeupLeft > 0 || info.makeupCredits.isNotEmpty()) {
                add(HomeTile(KidsPart.Makeup.title, Res.drawable.ic_check_circle, badge = athlete.makeupLeft, art = Res.drawable.tile_kid_training) { onPart(KidsPart.Makeup) })
            }
            add(HomeTile(KidsPart.Pay.title, Res.drawable.ic_receipt, badge = unpaid, art = Res.drawable.tile_kid_pay) { onPart(KidsPart.Pay) })
            // The documents badge is a flag, not a count: 1 when documents are incomplete, 0
            // otherwise.
            add(HomeTile(KidsPart.Docs.title, Res.drawable.ic_doc, badge = if (athlete.documentsOk) 0 else 1, art = Res.drawable.tile_kid_docs) { onPart(KidsPart.Docs) })
            // Visits, Awards and the transfer tile call select for this child before switching,
            // while the other tiles switch without it.
            add(HomeTile(KidsPart.Visits.title, Res.drawable.ic_calendar, art = Res.drawable.tile_kid_visits) { viewModel.select(athlete); onPart(KidsPart.Visits) })
            add(HomeTile(KidsPart.Awards.title, Res.drawable.ic_medal, art = Res.drawable.tile_client_awards) { viewModel.select(athlete); onPart(KidsPart.Awards) })
            add(HomeTile(KidsPart.Requests.title, Res.drawable.ic_tray, badge = pending, art = Res.drawable.tile_kid_requests) { onPart(KidsPart.Requests) })
            // For a guarded child the transfer and questionnaire tiles are left out, as is the
            // remove button further down.
            if (!athlete.guarded) {
                // For an expelled child the same transfer flow is labelled as a return to a group.
                add(HomeTile(if (athlete.expelledNow != null) "Вернуться в группу" else "Другая группа", Res.drawable.ic_arrows_left_right, art = Res.drawable.tile_kid_transfer) { viewModel.select(athlete); onTransfer() })
                add(HomeTile("Анкета", Res.drawable.ic_notebook, art = Res.drawable.tile_kid_edit) { viewModel.openAnketa(athlete) })
            }
        }
        HomeTiles(tiles, Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp))
    }
    item(key = "child-media") {
        // Passes only this child's shots from state.media, along with openMedia and loadMedia, so
        // the row can open the feed or load again after a failure.
        MediaSummaryRow(shotsFor(state.media, athlete), state.mediaFailed, viewModel::openMedia, viewModel::loadMedia)
    }
    item(key = "child-actions") {
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The signup action object is created once per view model, and its invoke serves as
            // the click handler.
            PoolButton("Записать ещё ребёнка", remember(viewModel) { OpenSignupAction(viewModel)::invoke }, PoolButtonVariant.Secondary, compact = true)
            if (!athlete.guarded) PoolButton("Убрать из списка", onRemove, PoolButtonVariant.Ghost, compact = true)
        }
    }
}

/** Восстановления: за какие пропуски, до какого дня, и куда можно прийти. */
private fun LazyListScope.makeupPart(athlete: Athlete, info: AthleteInfo, state: ClientState, viewModel: ClientViewModel) {
    // plural picks the word form for the count, e.g. 1 → «тренировка», 3 → «тренировки», 5 →
    // «тренировок».
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            Text(
                "Доступно: ${plural(athlete.makeupLeft, "тренировка", "тренировки", "тренировок")}. " +
                    "Пропуск по справке можно отходить в другой группе со свободным местом.",
                color = Ink, fontSize = 15.sp, lineHeight = 21.sp,
            )
        }
    }
    // Item keys embed the credit id. Keys in one LazyColumn must be unique, so two credits with
    // the same id would make the list fail.
    info.makeupCredits.forEach { c ->
        item(key = "credit-${c.id}") {
            Column(Modifier.fillMaxWidth().poolBlock()) {
                Text(
                    c.missedAt?.let { "Пропуск ${formatDate(it)}" } ?: "Восстановление",
                    color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
                )
                // The note reads like «Group» · до date; when missedGroup is null, only the expiry
                // remains.
                NoteText(listOfNotNull(c.missedGroup?.let { "«$it»" }, "до ${formatDate(c.expiresOn)}").joinToString(" · "))
            }
        }
    }
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 10.dp)) {
            // Slots can be requested only while makeups are left. The results arrive in
            // state.makeupSlots and are listed below.
            PoolButton("Куда можно прийти", { viewModel.loadSlots(athlete) }, fullWidth = true, enabled = athlete.makeupLeft > 0)
        }
    }
    state.makeupSlots.forEach { slot ->
        item(key = "slot-${slot.sessionId}") {
            Row(Modifier.fillMaxWidth().poolBlock()) {
                Column(Modifier.weight(1f)) {
                    Text(formatDayTime(slot.startsAt), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                    // A null coach or lane is dropped, so a slot may show just the group and the
                    // free-seat count.
                    NoteText(listOfNotNull("«${slot.groupName}»", slot.coachName, slot.lane?.let { "дорожка $it" }, "мест: ${slot.free}").joinToString(" · "))
                }
                Spacer(Modifier.width(8.dp))
                // Booking passes an empty completion callback. The button is disabled while any
                // booking is in progress or when the slot has no free seats.
                PoolButton("Записаться", { viewModel.bookMakeup(athlete.id, slot) {} }, PoolButtonVariant.Secondary, enabled = !state.makeupBooking && slot.free > 0, compact = true)
            }
        }
    }
}

/** Допуск и бумаги: справки, анкета, съёмка. */
private fun LazyListScope.docsPart(athlete: Athlete, info: AthleteInfo, viewModel: ClientViewModel) {
    item {
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Text("Допуск к воде", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Spacer(Modifier.height(4.dp))
            CertChip(athlete.certValidTo, today(), required = athlete.certRequired, cleared = athlete.cleared, healthStatus = athlete.healthStatus)
            // While a certificate is pending, a note under the chip says it awaits the
            // administrator.
            if (info.certPending) NoteText("Справка на проверке у администратора.", Cyan700)
        }
    }
    item {
        Column(Modifier.fillMaxWidth().poolBlock()) {
            Text("Анкета и договор", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // When documents are not complete but no missing items are listed, the generic «данных
            // анкеты» is shown instead of an empty list.
            if (athlete.documentsOk) NoteText("Заполнены.", Cyan700)
            else NoteText("Не хватает: " + athlete.documentsMissing.ifEmpty { listOf("данных анкеты") }.joinToString(", "), Magenta700)
            Spacer(Modifier.height(8.dp))
            // Guarded children get a view-only label, but the button opens the same documents
            // screen.
            PoolButton(if (athlete.guarded) "Посмотреть" else "Открыть анкету", { viewModel.openDocuments(athlete) }, PoolButtonVariant.Secondary, compact = true)
        }
    }
    // The header and rows appear only when certificates exist, and each row is keyed by
    // certificate id.
    if (info.certificates.isNotEmpty()) {
        item(content = ComposableSingletonsClientDocumentsScreenKt.sentCertificatesHeader)
        info.certificates.forEach { c -> item(key = "cert-${c.id}") { CertificateRow(c) } }
    }
}

/** Посещения: месяцы с оплатой и прошедшие тренировки. */
private fun LazyListScope.visitsPart(info: AthleteInfo, state: ClientState) {
    // Months are ordered by ClientProgressMonthComparator and then reversed, so the list runs
    // opposite to that comparator's order.
    val months = info.months.sortedWith(ClientProgressMonthComparator()).reversed()
    months.forEach { m -> item(key = "month-${m.month}") { MonthRow(m) } }
    item(content = ComposableSingletonsClientProgressScreenKt.spacer16)
    // Visits are sorted by startsAt, latest first.
    val history = state.history.sortedByDescending { it.startsAt }
    // An empty history gets a hint in place of rows; the months above are still shown.
    if (history.isEmpty()) item(content = ComposableSingletonsClientProgressScreenKt.noWorkoutsHint)
    history.forEach { v -> item(key = "visit-${v.id}") { HistoryRow(v) } }
}

/** Заявки ребёнка: запись, перевод, споры и просьбы администратору. */
private fun LazyListScope.requestsPart(athlete: Athlete, state: ClientState, viewModel: ClientViewModel) {
    // Requests are filtered to this child and keep the order they have in state.
    val mine = state.requests.filter { it.athleteId == athlete.id }
    if (mine.isEmpty()) item(content = ComposableSingletonsClientProgressScreenKt.noRequestsHint)
    mine.forEach { r ->
        item(key = "req-${r.id}") {
            Column {
                RequestStatusRow(r)
                // The fix button appears only for a returned request that canFixReturned accepts.
                // It opens the fix form by athlete id, and that form then covers the screen on the
                // next composition.
                if (r.status == "returned" && canFixReturned(state, athlete, r)) {
                    Box(Modifier.padding(horizontal = PoolScreenPadding)) {
                        PoolButton("Исправить и отправить", { viewModel.openFix(athlete.id) }, compact = true)
                    }
                }
            }
        }
    }
}

@Composable
private fun MonthRow(m: MonthStatus) {
    // Maps the server status to a label and a tag colour. «debt» and «unpaid» share one label, and
    // any other value is shown as the raw string with a neutral tag.
    val (label, status) = when (m.status) {
        "paid" -> "оплачен" to RowStatus.Ok
        "debt", "unpaid" -> "не оплачен" to RowStatus.Crit
        "partial" -> "оплачен частично" to RowStatus.Wait
        else -> m.status to RowStatus.Info
    }
    Row(Modifier.fillMaxWidth().poolBlock()) {
        // Keeps the year and month and appends the first day, e.g. «2026-06» or «2026-06-15» both
        // become «2026-06-01», so monthTitle gets a full date; cap then capitalises the result.
        Text(cap(monthTitle("${m.month.take(7)}-01")), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, modifier = Modifier.weight(1f))
        Tag(label, status)
    }
}

@Composable
private fun HistoryRow(v: HistoryVisit) {
    // Checks run in order: a cancelled session wins over everything, then attendance, then a
    // warning. So a visit marked absent with warned set shows «предупредили», not «не был(а)».
    val (label, status) = when {
        v.sessionCanceled == true -> "тренировка отменена" to RowStatus.Info
        v.status == "attended" || v.status == "came" -> "был(а)" to RowStatus.Ok
        v.warned -> "предупредили" to RowStatus.Wait
        v.status == "absent" || v.status == "missed" -> "не был(а)" to RowStatus.Crit
        else -> v.status to RowStatus.Info
    }
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row {
            Text(formatDayTime(v.startsAt), color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp, modifier = Modifier.weight(1f))
            Tag(label, status)
        }
        v.groupName?.let { NoteText("«$it»") }
        // A blank coach comment is skipped.
        v.coachComment?.takeIf { it.isNotBlank() }?.let { NoteText("Тренер: $it", Ink) }
        // Only the number of awards is shown, not the awards themselves.
        if (v.awards.isNotEmpty()) NoteText("Награды: ${v.awards.size}", Cyan700)
    }
}

@Composable
internal fun CertificateRow(c: ru.pelvovan.app.data.remote.Certificate) {
    // Looks up the kind key among the CertKind entries; an unknown key is shown as it is.
    val kind = CertKind.entries.firstOrNull { it.key == c.kind }?.title ?: c.kind
    // Any status other than approved or rejected counts as under review.
    val (label, status) = when (c.status) {
        "approved" -> "принята" to RowStatus.Ok
        "rejected" -> "отклонена" to RowStatus.Crit
        else -> "на проверке" to RowStatus.Wait
    }
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row {
            Text(kind, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, modifier = Modifier.weight(1f))
            Tag(label, status)
        }
        // Missing dates are dropped. The illness period shows a range only when absentTo exists,
        // and just the start date otherwise.
        NoteText(
            listOfNotNull(
                c.createdAt?.let { "отправлена ${formatDate(it)}" },
                c.validTo?.let { "действует до ${formatDate(it)}" },
                if (c.absentFrom != null) "болел(а) ${formatDate(c.absentFrom)}" + (c.absentTo?.let { " — ${formatDate(it)}" } ?: "") else null,
            ).joinToString(" · "),
        )
        // The reviewer's note is red for a rejected certificate and grey otherwise; blank notes
        // are hidden.
        c.reviewNote?.takeIf { it.isNotBlank() }?.let { NoteText("«$it»", if (c.status == "rejected") Magenta700 else Neutral700) }
    }
}

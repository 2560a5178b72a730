/*
 * Renders a coach's attendance sheet for one training session together with the dialogs opened
 * from it. SessionDetailsScreen starts fee, media and absence loads when the session changes,
 * splits the roster into current members, those who left, and guests, and emits one RosterRow per
 * entry. Rows store the tapped entry in one of several MutableState holders; after the list, the
 * screen shows the dialog for each holder that is set and clears it when that dialog closes. Marks
 * go through CoachViewModel.mark, while event fees are handled by a separate
 * CoachSheetFeeViewModel whose state is passed down to rows. Pure helpers build row notes, award
 * titles and error texts.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.plugins.ResponseException
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.AwardGiven
import ru.pelvovan.app.data.remote.CoachEventChild
import ru.pelvovan.app.data.remote.MarkResponse
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.laneWord

// Виды записей, которые показываются отдельно от состава группы.
private val GUEST_KINDS = setOf("makeup", "single", "trial")

/** Родитель предупредил, что ребёнок не придёт: запись снята с пометкой о предупреждении. */
internal fun warnedAbsence(entry: RosterEntry): Boolean = entry.status == "canceled" && entry.warnedAt != null

/** Что сказать о наградах после отметки: снятые за эту тренировку и оставшиеся (уже потраченные). */
fun awardsNote(response: MarkResponse): String? {
    // Each count adds a sentence only when above zero. When both are zero the join is blank and
    // the result is null, so callers can skip the note. Two removed and one kept give both
    // sentences separated by a space.
    val removed = response.awardsRemoved.takeIf { it > 0 }
        ?.let { "Награды за эту тренировку сняты: $it." }
    val kept = response.awardsKept.takeIf { it > 0 }
        ?.let { "Остались: ${plural(it, "награда", "награды", "наград")} — их уже потратили." }
    return listOfNotNull(removed, kept).joinToString(" ").ifBlank { null }
}

/** Отказ снимать награду без запроса к серверу: потраченную награду снять нельзя. */
fun awardRemovalRefusal(award: AwardGiven): String? =
    if (award.spent) "Эту награду уже потратили — снять её нельзя." else null

/** Сообщение об ошибке сохранения комментария. */
suspend fun Throwable.commentError(): String =
    if ((this as? ResponseException)?.response?.status?.value == 404) {
        "Этот сервер ещё не умеет комментарии к ученикам — комментарий не сохранился."
    } else userMessage()

/** Сообщение об ошибке снятия награды. */
suspend fun Throwable.awardRemovalError(): String =
    if ((this as? ResponseException)?.response?.status?.value == 404) "Награды уже нет — обновите ведомость."
    else userMessage()

// Запись выбранного ученика в состояние открытого диалога.
internal fun <T> setCommentFor(state: MutableState<T>, value: T) { state.value = value }
/**
 * These helpers, like setCommentFor, only assign value to state.value; the name says which dialog
 * holder is meant.
 */
internal fun <T> setSkillFor(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setMedalFor(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setUnmarking(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCameAnyway(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRemindOf(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setChatWith(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAbsentOf(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFeeAsk(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFeeUndo(state: MutableState<T>, value: T) { state.value = value }

/** Взносы за мероприятия, которые тренер принимает на этой тренировке. */
internal fun feeOf(fee: State<CoachSheetFeeUi>): CoachSheetFeeUi = fee.value

/**
 * Ведомость тренировки: отметки «был / не был» (без связи — на телефон, уйдут сами), награды,
 * комментарии, напоминания родителям, «не ходит», фото родителям и взносы за мероприятия.
 */
@Composable
fun SessionDetailsScreen(details: SessionDetails, viewModel: CoachViewModel) {
    // The state is read once per recomposition into `state`, and every row below receives that
    // same snapshot.
    val coach = viewModel.state.collectAsStateWithLifecycle()
    val state = coach.value
    val session = details.session
    // Fee data lives in its own view model built from the api; its state is collected separately
    // and passed to rows as a State, so rows read the latest value.
    val feeModel = poolViewModel { CoachSheetFeeViewModel(it.api) }
    val fee = feeModel.state.collectAsStateWithLifecycle()
    // Keyed on session.id, the loads run again only when another session opens, not on each
    // recomposition. The fee day is the first ten characters of session.date, the date part of a
    // longer date-time string.
    LaunchedEffect(session.id) {
        feeModel.load(day = session.date.take(10))
        viewModel.loadMedia(session.groupId)
        viewModel.loadAbsence()
    }
    // Dialog holders are remembered without keys, so they survive recomposition. medalFor keeps
    // only the athlete id, so the medal dialog looks up the entry in the current roster each time
    // and shows awards updated after a give or remove.
    val commentFor = remember { mutableStateOf<RosterEntry?>(null) }
    val skillFor = remember { mutableStateOf<RosterEntry?>(null) }
    val medalFor = remember { mutableStateOf<String?>(null) }
    val unmarking = remember { mutableStateOf<RosterEntry?>(null) }
    val cameAnyway = remember { mutableStateOf<RosterEntry?>(null) }
    val remindOf = remember { mutableStateOf<RosterEntry?>(null) }
    val chatWith = remember { mutableStateOf<RosterEntry?>(null) }
    val absentOf = remember { mutableStateOf<RosterEntry?>(null) }
    val feeAsk = remember { mutableStateOf<CoachEventChild?>(null) }
    val feeUndo = remember { mutableStateOf<CoachEventChild?>(null) }
    val revoking = remember { mutableStateOf<MediaPost?>(null) }

    // Переписка с родителем открывается поверх ведомости.
    if (chatWith.value != null) {
        CoachChildChat(viewModel) { chatWith.value = null }
        return
    }
    // The same remembered action serves as the system back handler and as the header's back
    // button.
    val close = remember(viewModel) { CloseSessionAction(viewModel) }
    PoolBackHandler(onBack = close)

    val roster = details.roster
    val canceled = session.status == "canceled"
    // Any entry whose kind is in GUEST_KINDS counts as a guest whether or not it left. Other
    // entries split by leftGroup, so each entry lands in exactly one of the three lists.
    val guests = roster.filter { it.kind in GUEST_KINDS }
    val active = roster.filter { it.kind !in GUEST_KINDS && !it.leftGroup }
    val left = roster.filter { it.kind !in GUEST_KINDS && it.leftGroup }
    // Late counts as attended, and expected excludes every canceled booking. Five bookings with
    // one canceled, two attended, one late and one missed give "Отмечено 4 из 4 · были: 3 · не
    // были: 1"; a warned cancellation is shown as «не был» in its row but is not counted here.
    val attended = roster.count { it.status == "attended" || it.status == "late" }
    val missed = roster.count { it.status == "missed" }
    val expected = roster.count { it.status != "canceled" }
    // Pending marks for this session are keyed by athlete; associateBy keeps the last one when an
    // athlete has several.
    val waiting = state.pendingMarks.filter { it.sessionId == session.id }.associateBy { it.athleteId }
    // The group target carries the session id and a readable time, and RosterRow copies it to
    // build each child's target.
    val groupTarget = MediaTarget(
        session.groupId, session.groupName, session.id,
        whenText = "${coachDayTitle(session.date, session.startsAt)}, ${formatTime(session.startsAt)}",
    )
    // The feed key comes from a target without a session id, so the feed holds the group's posts;
    // sentFor then picks those for a given target.
    val feed = state.mediaFeed[MediaTarget(session.groupId, session.groupName).feedKey].orEmpty()
    // Fee UI in rows appears only after the fee model has loaded an event.
    val feeOn = fee.value.event != null

    // Keys are bookingIds, and LazyColumn needs keys unique across all items, so the three lists
    // passed here must not share a booking.
    val row: LazyListScope.(List<RosterEntry>) -> Unit = { entries ->
        items(entries.size, { entries[it].bookingId }) { i ->
            val entry = entries[i]
            RosterRow(
                entry, session, details, state, viewModel, fee, feeOn, feed, groupTarget,
                waiting[entry.athleteId] != null, canceled,
                commentFor, skillFor, medalFor, unmarking, cameAnyway, remindOf, chatWith, absentOf,
                feeAsk, feeUndo, revoking,
            )
        }
    }
    // Pull-to-refresh reopens the same session through openSession, and refreshingDetails drives
    // the indicator.
    PoolRefreshBox(state.refreshingDetails, { viewModel.openSession(session.id) }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    // The lane text appears only when the session has a lane; a missing span
                    // counts as 1.
                    val lane = session.lane?.let { laneWord(it, session.span ?: 1) }
                    ScreenHeader(
                        session.groupName,
                        listOfNotNull(
                            "${coachDayTitle(session.date, session.startsAt)}, ${formatTime(session.startsAt)}–${formatTime(session.endsAt)}",
                            lane,
                        ).joinToString(" · "),
                        close,
                    )
                    // A cancel reason follows a colon only when it is not blank; otherwise just
                    // «Тренировка отменена» shows.
                    if (canceled) {
                        Text(
                            listOfNotNull("Тренировка отменена", session.cancelReason?.takeIf { it.isNotBlank() }).joinToString(": "),
                            color = Magenta700, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
                        )
                    }
                    // A non-blank substitutedFrom means this coach is standing in; the same field
                    // later hides the chat button in rows.
                    session.substitutedFrom?.takeIf { it.isNotBlank() }?.let {
                        Text("Проводите вместо тренера $it", color = Cyan700, fontSize = 13.5.sp, lineHeight = 18.sp)
                    }
                    Text(
                        "Отмечено ${attended + missed} из $expected · были: $attended · не были: $missed",
                        color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
            }
            // A non-null detailsSavedAt means the sheet was loaded from the phone's saved copy, so
            // the banner gives the time of that copy.
            state.detailsSavedAt?.let { saved ->
                item {
                    Text(
                        "Связи нет. Состав — на ${savedWhen(saved)}; перестановки после этого времени сюда не дошли. " +
                            "Отмечать можно: отметки сохранятся на телефоне и уйдут сами, когда связь появится.",
                        Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                        color = Cyan700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
            }
            // The offline prefix depends on marksOffline, separately from the saved-copy banner,
            // and the count is the number of athletes with a waiting mark.
            if (waiting.isNotEmpty()) {
                item {
                    Text(
                        (if (state.marksOffline) "Нет связи. " else "") +
                            "На телефоне ждут отправки: ${waiting.size} — уйдут сами.",
                        Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp),
                        color = Cyan700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
            }
            // Lost marks stay listed until "Понятно" runs ForgetLostMarksAction.
            if (state.lostMarks.isNotEmpty()) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                        state.lostMarks.forEach { Text(it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp) }
                        PoolButton(
                            "Понятно", remember(viewModel) { ForgetLostMarksAction(viewModel) },
                            PoolButtonVariant.Ghost, compact = true,
                        )
                    }
                }
            }
            // Both group and per-child send buttons are disabled while mediaPreparing is set, so
            // only one send can be prepared at a time.
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp)) {
                    PoolButton(
                        "Фото и видео группе", remember(viewModel, groupTarget) { OpenMediaSendAction(viewModel, groupTarget) },
                        PoolButtonVariant.Secondary, enabled = !state.mediaPreparing, compact = true,
                    )
                    // Revocation only stores the post in `revoking`; the confirmation dialog after
                    // the list performs the actual revoke.
                    MediaLines(
                        state.mediaJobs[groupTarget.jobKey], feed.sentFor(groupTarget),
                        remember(viewModel, groupTarget) { RetryMediaAction(viewModel, groupTarget) },
                        remember { RevokingMediaAction(revoking) },
                    )
                }
            }
            // With an empty roster only the pending hint shows; the section checks below add
            // nothing.
            if (roster.isEmpty()) {
                item(content = ComposableSingletonsCoachRegisterScreen.rosterPendingHint)
            }
            // Each section adds its heading and rows only when its list is non-empty; the active
            // heading includes the count.
            if (active.isNotEmpty()) {
                item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker("Состав · ${active.size}") } }
                row(active)
            }
            if (left.isNotEmpty()) {
                item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker("Ушли из группы") } }
                row(left)
            }
            if (guests.isNotEmpty()) {
                item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker("Разовые и восстановления") } }
                row(guests)
            }
            // A closing spacer is always appended after the sections.
            item(content = ComposableSingletonsCoachRegisterScreen.listEndSpacer)
        }
    }

    // Each dialog shows while its holder is set and closes by setting the holder back to null.
    commentFor.value?.let { entry -> CommentDialog(entry, viewModel) { commentFor.value = null } }
    skillFor.value?.let { entry -> SkillDialog(entry, viewModel) { skillFor.value = null } }
    // If the athlete is no longer in the roster after a refresh, no dialog is shown, though
    // medalFor stays set.
    medalFor.value?.let { id ->
        roster.firstOrNull { it.athleteId == id }?.let { entry -> MedalDialog(entry, viewModel) { medalFor.value = null } }
    }
    // Unmarking sends the status "booked", returning the child to simply booked, and closes the
    // dialog.
    unmarking.value?.let { entry ->
        UnmarkDialog(entry, { viewModel.mark(entry, "booked"); unmarking.value = null }, { unmarking.value = null })
    }
    // Confirming a warned child's arrival marks "attended" directly, overriding the warned
    // cancellation.
    cameAnyway.value?.let { entry ->
        WarnedCameDialog(entry, { viewModel.mark(entry, "attended"); cameAnyway.value = null }, { cameAnyway.value = null })
    }
    // The certificate text is passed only when certToRemind agrees a reminder is due; otherwise it
    // is null and the dialog gets only the payment side. The two remindedToday flags tell the
    // dialog which reminders already went out today.
    remindOf.value?.let { entry ->
        val certIssue = admissionIssue(entry.certValidTo, today(), entry.certRequired, entry.cleared, entry.healthStatus)
            ?.takeIf { certToRemind(entry.certValidTo, entry.certRequired, entry.cleared, entry.healthStatus) }
        RemindParentDialog(
            entry.fullName, entry.payStatus == "unpaid", certIssue, details.payMonth,
            state.remindedToday(REMIND_PAYMENT, entry.athleteId), state.remindedToday(REMIND_CERT, entry.athleteId),
            { kinds -> viewModel.remindParents(kinds, listOf(entry.athleteId)); remindOf.value = null },
            { remindOf.value = null },
        )
    }
    absentOf.value?.let { entry ->
        AbsenceReportDialog(entry.athleteId, entry.fullName, state.absence[entry.athleteId], viewModel) { absentOf.value = null }
    }
    // This dialog is driven by the view model's mediaSend state rather than a local holder, so
    // opening and closing it goes through the view model.
    state.mediaSend?.let { MediaSendDialog(it, viewModel) }
    revoking.value?.let { post ->
        MediaRevokeDialog(post, { viewModel.revokeMedia(post); revoking.value = null }, { revoking.value = null })
    }
    // The amount chosen in the dialog goes to feeModel.paid for that child.
    feeAsk.value?.let { child -> FeeAskDialog(child, fee.value, { amount -> feeModel.paid(child, amount) }) { feeAsk.value = null } }
    // Returning a fee calls feeModel.unpaid and closes at once; the button is marked destructive.
    feeUndo.value?.let { child ->
        PoolDialog(
            "Вернуть взнос?",
            { feeUndo.value = null },
            {
                PoolButton("Отмена", { feeUndo.value = null }, PoolButtonVariant.Secondary)
                PoolButton("Вернуть", { feeModel.unpaid(child); feeUndo.value = null }, destructive = true)
            },
        ) {
            Text(
                "${child.athleteName}: отметка о взносе снимется — деньги вернули родителю.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
        }
    }
    // Fee messages and sheet messages have separate hosts; for the sheet, an error takes
    // precedence over a plain message.
    PoolToastHost(fee.value.message, feeModel::clearMessage)
    PoolToastHost(state.error ?: state.message, viewModel::clearMessage)
}

/** Строка ученика: имя и пометки, «был / не был», награды и действия. */
@Composable
private fun RosterRow(
    entry: RosterEntry,
    session: Session,
    details: SessionDetails,
    state: CoachState,
    viewModel: CoachViewModel,
    fee: State<CoachSheetFeeUi>,
    feeOn: Boolean,
    feed: List<MediaPost>,
    groupTarget: MediaTarget,
    pending: Boolean,
    canceled: Boolean,
    commentFor: MutableState<RosterEntry?>,
    skillFor: MutableState<RosterEntry?>,
    medalFor: MutableState<String?>,
    unmarking: MutableState<RosterEntry?>,
    cameAnyway: MutableState<RosterEntry?>,
    remindOf: MutableState<RosterEntry?>,
    chatWith: MutableState<RosterEntry?>,
    absentOf: MutableState<RosterEntry?>,
    feeAsk: MutableState<CoachEventChild?>,
    feeUndo: MutableState<CoachEventChild?>,
    revoking: MutableState<MediaPost?>,
) {
    // Опоздание — тоже «был»; «не был» — пропуск или предупреждённая отмена.
    val mark = when (entry.status) {
        "attended", "late" -> Mark.Was
        "missed" -> Mark.Not
        "canceled" -> if (entry.warnedAt != null) Mark.Not else null
        else -> null
    }
    // Гости и ушедшие из группы — без напоминаний, переписки и «не ходит».
    val member = entry.kind !in GUEST_KINDS && !entry.leftGroup
    // Adding the athlete to the group target gives each child a separate jobKey and sent list, so
    // row uploads do not show under the group's block.
    val target = groupTarget.copy(athleteId = entry.athleteId, athleteName = entry.fullName)
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(entry.fullName, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                val meta = rosterNotes(entry)
                if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
                if (pending) Text("ждёт отправки", color = Cyan700, fontSize = 12.5.sp, lineHeight = 16.sp)
            }
            // On a canceled session the mark control is not shown, so marks cannot be changed
            // there.
            if (!canceled) {
                Spacer(Modifier.width(10.dp))
                // Both actions are remembered per entry, so each row keeps its own instances until
                // its entry changes.
                val unmark = remember(entry) { UnmarkAction(entry, unmarking) }
                val came = remember(entry) { CameAnywayAction(entry, cameAnyway) }
                // With a warned cancellation the mark is «не был»: tapping it again opens the
                // unmark dialog, and tapping «был» opens the came-anyway dialog. An unwarned
                // canceled or booked entry has no mark, and a tap goes straight to viewModel.mark
                // with "attended" or "missed".
                PoolSegment(
                    Mark.entries.toList(), mark, { it.title },
                    { chosen ->
                        when {
                            // Повторный тап по выбранной отметке снимает её.
                            chosen == mark -> unmark()
                            // Родитель предупредил о пропуске, а ребёнок пришёл.
                            chosen == Mark.Was && warnedAbsence(entry) -> came()
                            else -> viewModel.mark(entry, if (chosen == Mark.Was) "attended" else "missed")
                        }
                    },
                )
            }
        }
        // A comment shows under the name only when it is not blank; the button below switches its
        // label on the same test.
        entry.coachComment?.takeIf { it.isNotBlank() }?.let {
            Text("Комментарий: $it", Modifier.padding(top = 4.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
        if (entry.awards.isNotEmpty()) {
            FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Remarks ("cloud") use the critical tag style and all other awards the ok style.
                entry.awards.forEach { a -> Tag(awardTitle(a), if (a.kind == "cloud") RowStatus.Crit else RowStatus.Ok) }
            }
        }
        // The absence mark is shown only for members with a recorded flag. Its action is null
        // until absenceReady, which leaves the mark visible but not tappable.
        if (member) state.absence[entry.athleteId]?.let { flag ->
            AbsenceMark(flag, remember(entry) { AbsentAction(entry, absentOf) }.takeIf { state.absenceReady }, Modifier.padding(top = 6.dp))
        }
        // Fee status shows only for children listed for the event; the event title is prefixed
        // when present and the amount only when paidAmount is set.
        if (feeOn) {
            val child = fee.value.kids[entry.athleteId]
            if (child != null) {
                val event = fee.value.event
                Text(
                    (event?.title?.let { "«$it»: " } ?: "") +
                        if (child.paidAt != null) "взнос получен${child.paidAmount?.let { " · $it ₽" } ?: ""}" else "взнос не сдан",
                    Modifier.padding(top = 4.dp), color = if (child.paidAt != null) Ink else Magenta700,
                    fontSize = 13.sp, lineHeight = 17.sp,
                )
            }
        }
        // On a canceled session the whole action row is hidden; the media status block at the end
        // still shows.
        if (!canceled) {
            FlowRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Award and skill buttons appear only once the child is marked attended or late.
                if (entry.status == "attended" || entry.status == "late") {
                    PoolButton("Награда", remember(entry) { MedalAction(entry, medalFor) }, PoolButtonVariant.Ghost, compact = true)
                    PoolButton("Новый навык", remember(entry) { SkillAction(entry, skillFor) }, PoolButtonVariant.Ghost, compact = true)
                }
                PoolButton(
                    if (entry.coachComment.isNullOrBlank()) "+ комментарий" else "Комментарий",
                    remember(entry) { CommentAction(entry, commentFor) }, PoolButtonVariant.Ghost, compact = true,
                )
                // A reminder is due for unpaid status or a certificate reminder, but the button
                // also needs a member and a known payMonth, and is disabled while a reminder is
                // being sent.
                val remindDue = entry.payStatus == "unpaid" ||
                    certToRemind(entry.certValidTo, entry.certRequired, entry.cleared, entry.healthStatus)
                if (member && details.payMonth != null && remindDue) {
                    PoolButton(
                        "Напомнить родителю", remember(entry) { RemindAction(entry, remindOf) },
                        PoolButtonVariant.Ghost, enabled = !state.reminding, compact = true,
                    )
                }
                // A substitute coach gets no chat button; guests and those who left never get one.
                if (member && session.substitutedFrom.isNullOrBlank()) {
                    PoolButton(
                        "Написать родителю", remember(entry, viewModel, session) { ChatWithAction(entry, viewModel, session, chatWith) },
                        PoolButtonVariant.Ghost, compact = true,
                    )
                }
                // The button appears only for members with no absence flag yet, which complements
                // the absence mark shown above.
                if (member && state.absenceReady && state.absence[entry.athleteId] == null) {
                    PoolButton("Не ходит?", remember(entry) { AbsentAction(entry, absentOf) }, PoolButtonVariant.Ghost, compact = true)
                }
                // Only an explicit false consent hides the button; an unknown (null) consent still
                // allows sending.
                if (entry.photoConsent != false) {
                    PoolButton(
                        "Фото родителю", remember(viewModel, target) { OpenMediaSendRowAction(viewModel, target) },
                        PoolButtonVariant.Ghost, enabled = !state.mediaPreparing, compact = true,
                    )
                }
                // Accepting is offered while unpaid. Undoing is offered only for a paid fee marked
                // as mine. Both are disabled while the fee model is busy.
                if (feeOn) {
                    val child = fee.value.kids[entry.athleteId]
                    if (child != null && child.paidAt == null) {
                        PoolButton("Взнос получен", remember(fee, entry) { FeeAskAction(entry, fee, feeAsk) }, PoolButtonVariant.Secondary, enabled = !fee.value.busy, compact = true)
                    }
                    if (child != null && child.paidAt != null && child.mine) {
                        PoolButton("Вернуть взнос", remember(fee, entry) { FeeUndoAction(entry, fee, feeUndo) }, PoolButtonVariant.Ghost, enabled = !fee.value.busy, compact = true)
                    }
                }
            }
        }
        // RevokeAction is remembered without keys, which is enough because it only writes the post
        // to the shared revoking holder.
        MediaLines(
            state.mediaJobs[target.jobKey], feed.sentFor(target),
            remember(viewModel, target) { RetryMediaRowAction(viewModel, target) },
            remember { RevokeAction(revoking) },
        )
    }
}

/** Пометки строки: вид записи, предупреждение родителя, допуск, день рождения. */
private fun rosterNotes(entry: RosterEntry): List<String> = buildList {
    // Guests never get the left-group note. The date is added only when leftOn is not blank.
    if (entry.leftGroup && entry.kind !in GUEST_KINDS) {
        add(entry.leftOn?.takeIf { it.isNotBlank() }?.let { "ушёл из группы ${formatDate(it)}" } ?: "ушёл из группы")
    }
    // A makeup entry appends its home group after " · " when present; other kinds not listed add
    // nothing here.
    when (entry.kind) {
        "makeup" -> add(listOfNotNull("восстанавливает тренировку", entry.homeGroup).joinToString(" · "))
        "single" -> add("разовая")
        "trial" -> add("пробная")
    }
    // A warning to a canceled booking reads as absence; otherwise it is lateness, with minutes
    // only above zero. A booked entry warned for 10 minutes with reason "школа" gives "опоздает на
    // 10 мин — школа"; a blank reason adds nothing.
    if (entry.warnedAt != null) {
        val minutes = entry.lateMinutes?.takeIf { it > 0 }
        val head = when {
            entry.status == "canceled" -> "не придёт"
            minutes != null -> "опоздает на $minutes мин"
            else -> "опоздает"
        }
        add(listOfNotNull(head, entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }).joinToString(" — "))
    }
    // The admission issue, if any, comes before the birthday note.
    admissionIssue(entry.certValidTo, today(), entry.certRequired, entry.cleared, entry.healthStatus)?.let { add(it) }
    if (entry.birthday) add("день рождения")
}

/**
 * Order matters: any "cloud" award is a remark whatever its reason. A progress award adds its
 * non-blank note. Unknown reasons show as they are, and a null reason falls back to kind.
 */
private fun awardTitle(award: AwardGiven): String = when {
    award.kind == "cloud" -> "замечание"
    award.reason == "attendance" -> "медаль"
    award.reason == "discipline" -> "за дисциплину"
    award.reason == "effort" -> "за старание"
    award.reason == "progress" -> "новый навык" + (award.note?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
    else -> award.reason ?: award.kind
}

/** Снять отметку: ученик снова просто записан. */
@Composable
fun UnmarkDialog(entry: RosterEntry, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Confirming is left to the caller, which marks the entry "booked"; the dialog itself changes
    // nothing.
    PoolDialog(
        "Снять отметку?",
        onDismiss,
        {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Снять", onConfirm)
        },
    ) {
        // The word shown follows the row's mark rule: missed or a warned cancellation reads «не
        // был», anything else «был».
        Text(
            "${entry.fullName}: отметка «${if (entry.status == "missed" || warnedAbsence(entry)) "не был" else "был"}» снимется, " +
                "ребёнок останется записанным. Награды за эту тренировку снимутся вместе с ней.",
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
        )
    }
}

/** Родитель предупредил о пропуске, а ребёнок пришёл: отметить «был». */
@Composable
fun WarnedCameDialog(entry: RosterEntry, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    PoolDialog(
        "Всё-таки пришёл?",
        onDismiss,
        {
            PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary)
            PoolButton("Был", onConfirm)
        },
    ) {
        // A non-blank warned reason is trimmed and quoted after a colon.
        Text(
            "Родитель предупредил, что ${entry.fullName} не придёт" +
                (entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }?.let { ": «$it»" } ?: "") +
                ". Если ребёнок всё-таки пришёл — отметьте «был», тренировка спишется как обычно.",
            color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
        )
    }
}

/**
 * Edits the coach's comment for one child. The original comment is captured once and is also the
 * starting text. Saving calls saveComment and closes without waiting for the result. The note
 * about an empty field appears only when a comment already existed.
 */
@Composable
private fun CommentDialog(entry: RosterEntry, viewModel: CoachViewModel, onClose: () -> Unit) {
    val existing = remember { entry.coachComment.orEmpty() }
    var text by remember { mutableStateOf(existing) }
    PoolDialog(
        "Комментарий: ${entry.fullName}",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Сохранить", { viewModel.saveComment(entry, text); onClose() })
        },
    ) {
        Text(
            "Родитель получит уведомление и увидит комментарий в кабинете. Отметку «был / не был» он не меняет.",
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(text, { text = it }, label = "Что сказать родителю", placeholder = "Например: отлично плыл на спине", singleLine = false, minLines = 2)
        if (existing.isNotEmpty()) {
            Text("Пустое поле сотрёт комментарий — родителю об этом не сообщат.", color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Collects a skill name and gives a "medal" award with reason "progress" and the trimmed text as
 * note, which awardTitle then shows as «новый навык: …». Saving is disabled while the field is
 * blank.
 */
@Composable
private fun SkillDialog(entry: RosterEntry, viewModel: CoachViewModel, onClose: () -> Unit) {
    var skill by remember { mutableStateOf("") }
    PoolDialog(
        "Новый навык: ${entry.fullName}",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton(
                "Выдать медаль",
                { viewModel.giveAward(entry.athleteId, "medal", "progress", skill.trim()); onClose() },
                enabled = skill.isNotBlank(),
            )
        },
    ) {
        Text("Что освоил? Родитель увидит это в кабинете как награду.", color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(10.dp))
        PoolField(skill, { skill = it }, label = "Какой навык", placeholder = "прыжок с тумбы")
    }
}

/** Награды ученику за тренировку; выданную можно снять повторным нажатием. */
@Composable
private fun MedalDialog(entry: RosterEntry, viewModel: CoachViewModel, onClose: () -> Unit) {
    // Awards are keyed the same way as the four buttons: "cloud" for remarks, otherwise reason,
    // then tier, then kind; a later award with the same key replaces an earlier one. A "medal"
    // with reason "effort" has key "effort", so its button reads «За старание — снять».
    val given = entry.awards.associateBy { if (it.kind == "cloud") "cloud" else (it.reason ?: it.tier ?: it.kind) }
    PoolDialog("Награда: ${entry.fullName}", onClose, { PoolButton("Готово", onClose, PoolButtonVariant.Secondary) }) {
        Text(
            "Родитель получит уведомление. Нажмите выданную ещё раз, чтобы снять.",
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "attendance" to "Медаль за тренировку",
                "discipline" to "За дисциплину",
                "effort" to "За старание",
                "cloud" to "Замечание",
            ).forEach { (reason, title) ->
                val award = given[reason]
                PoolButton(
                    if (award != null) "$title — снять" else title,
                    {
                        // A given award is removed; otherwise a remark is given as "cloud" without
                        // a reason and the others as "medal" with the button's reason. Every tap
                        // closes the dialog.
                        when {
                            award != null -> viewModel.removeAward(award)
                            reason == "cloud" -> viewModel.giveAward(entry.athleteId, "cloud")
                            else -> viewModel.giveAward(entry.athleteId, "medal", reason)
                        }
                        onClose()
                    },
                    if (award != null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                    destructive = reason == "cloud",
                    fullWidth = true,
                )
            }
        }
    }
}

/** Взнос за мероприятие получен наличными: сумма (по умолчанию — цена мероприятия). */
@Composable
private fun FeeAskDialog(child: CoachEventChild, fee: CoachSheetFeeUi, onPaid: (Int) -> Unit, onClose: () -> Unit) {
    // The event price is parsed as a decimal and truncated, so "1500.00" gives 1500 and the field
    // starts filled; an unparsable price leaves it empty.
    val price = fee.event?.price?.toDoubleOrNull()?.toInt()
    var amount by remember { mutableStateOf(price?.toString().orEmpty()) }
    // Only a whole number above zero counts; empty or zero input disables «Отметить».
    val value = amount.toIntOrNull()?.takeIf { it > 0 }
    PoolDialog(
        "Взнос получен",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            PoolButton("Отметить", { value?.let(onPaid); onClose() }, enabled = value != null && !fee.busy)
        },
    ) {
        Text(
            "${child.athleteName}${fee.event?.title?.let { " · «$it»" } ?: ""}",
            color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp,
        )
        Spacer(Modifier.height(10.dp))
        // Input keeps digits only and at most six of them, so the amount stays below one million.
        PoolField(amount, { amount = it.filter(Char::isDigit).take(6) }, label = "Сколько дали, ₽", keyboardType = KeyboardType.Number)
        // Change shows only when more than the price was given: price 1500 and 2000 received give
        // «Сдача: 500 ₽».
        if (price != null && value != null && value > price) {
            Text("Сдача: ${value - price} ₽", color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}

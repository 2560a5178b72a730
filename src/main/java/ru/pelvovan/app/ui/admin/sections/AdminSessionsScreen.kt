/*
 * Shows the admin's view of pool training sessions: the sessions of one day next to a weekly lanes
 * grid and, once a session is opened, its roster with attendance marks, awards, coach comments and
 * actions on the session. AdminSessionsScreen shows the roster while SessionsViewModel's state
 * holds opened details, and the day list otherwise. Rows and buttons call that view model (open,
 * mark, giveAward, removeAward, cancel, move, announce, restore) rather than changing the shown
 * data themselves. Each dialog is driven by a MutableState holder created in SessionRoster or
 * SessionsOfDay and passed down into the lazy-list builders, which set it to an entry or to true;
 * the dialog composables reset it to null or false when they close. Status strings such as
 * "canceled", "attended", "late", "missed" and "booked" are compared literally throughout, so the
 * data must use exactly these spellings.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.common.LaneBookingHost
import ru.pelvovan.app.ui.common.LaneBookingsViewModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right
import kotlin.time.Clock
import kotlin.time.Instant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.SessionDetails
import ru.pelvovan.app.data.remote.hasStarted
import ru.pelvovan.app.ui.coach.UnmarkDialog
import ru.pelvovan.app.ui.coach.WarnedCameDialog
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.pelvovan.app.core.design.FoldKicker
import androidx.compose.foundation.lazy.LazyItemScope
import ru.pelvovan.app.core.design.ThinProgressBar
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import androidx.compose.foundation.layout.FlowRowScope
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.resources.ic_arrows_left_right
import ru.pelvovan.app.resources.ic_megaphone
import ru.pelvovan.app.openUrl
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.resources.ic_phone
import ru.pelvovan.app.ui.coach.warnedAbsence
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.AwardGiven
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TimeInput
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.poolInstant
import ru.pelvovan.app.ui.coach.isAhead
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.ui.admin.poolTimePickerColors
import ru.pelvovan.app.ui.common.LaneBookingsState
import androidx.compose.material3.CircularProgressIndicator
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.poolViewModel
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.LaunchedEffect

/**
 * Roster entry kinds treated as guests. Such entries go into their own collapsible section and get
 * a cyan kind badge. They never get the "left the group" note, whatever their leftGroup flag says.
 */
private val GUEST_KINDS = setOf("makeup", "single", "trial")

@Composable
fun AdminSessionsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    val model: SessionsViewModel = viewModel(factory = viewModelFactory {
        initializer { SessionsViewModel(pool.api) }
    })
    // Collection pauses while the lifecycle is below STARTED. Each new state recomposes this
    // screen, which then chooses between the roster and the day list again.
    val state by model.state.collectAsStateWithLifecycle()
    val booking: LaneBookingsViewModel = viewModel(factory = viewModelFactory {
        initializer { LaneBookingsViewModel(pool.api) }
    })
    // The list and the roster are both composed inside LaneBookingHost. It gets the same booking
    // view model that the day list uses for lane requests and booking cards.
    LaneBookingHost(booking) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // An opened session shows its roster; otherwise the day's session list is shown.
            if (state.details != null) SessionRoster(state.details!!, model)
            else SessionsOfDay(state, model, booking, onBack)
            // Composed after the content, so it draws above it in the Box. An error takes
            // precedence over a plain message, and model::clearMessage is passed as the dismiss
            // callback.
            PoolToastHost(state.error ?: state.message, model::clearMessage)
        }
    }
}

/**
 * One tappable card in the day list. Start and end times are on the left. Group, coach,
 * substitution, lane, clash, cancel reason, move origin and tags are in the middle.
 * Booked/capacity and the marked count are on the right.
 */
@Composable
fun SessionRow(session: Session, onOpen: () -> Unit) {
    // Only the exact status "canceled" dims the start time, the group name and the booked/capacity
    // counter to Neutral600.
    val cancelled = session.status == "canceled"
    val title = if (cancelled) Neutral600 else Ink
    Row(
        modifier = Modifier.fillMaxWidth()
            .poolBlock(onClick = onOpen),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.width(52.dp)) {
            Text(formatTime(session.startsAt), color = title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
            Text(formatTime(session.endsAt), color = Neutral600, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(session.groupName, style = MaterialTheme.typography.titleSmall, color = title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val line = buildAnnotatedString {
                // A null or blank coach name shows the magenta "no coach assigned" text instead.
                // This is the same test that SessionsOfDay uses to count sessions without a
                // trainer.
                if (session.coachName.isNullOrBlank()) {
                    withStyle(SpanStyle(color = Magenta700)) { append("тренер не назначен") }
                } else {
                    withStyle(SpanStyle(color = Neutral700)) { append(session.coachName) }
                }
                // Example: coach "A", substitutedFrom "B" and lane 3 give "A · вместо B · дорожка
                // 3". A blank substitutedFrom or a null lane adds nothing to the line.
                session.substitutedFrom?.takeIf { it.isNotBlank() }?.let { was ->
                    withStyle(SpanStyle(color = Cyan700, fontStyle = FontStyle.Italic)) { append(" · вместо $was") }
                }
                session.lane?.let { lane ->
                    withStyle(SpanStyle(color = Neutral700)) { append(" · дорожка $lane") }
                }
            }
            Text(line, fontSize = 13.5.sp, lineHeight = 18.sp)
            // The clash text is shown as it is, after a fixed prefix. A null or blank clash shows
            // no line.
            session.clash?.takeIf { it.isNotBlank() }?.let {
                Text("у него же $it", color = Magenta700, fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp)
            }
            // Причина отмены строкой до тегов.
            if (cancelled) {
                // The reason is trimmed first, so a whitespace-only reason is dropped. It is shown
                // only for cancelled sessions, even if a reason is present on an active one.
                session.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    Text("причина: $it", color = Magenta700,
                        fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Откуда занятие перенесли — тоже строкой.
            session.movedFrom?.takeIf { it.isNotBlank() }?.let {
                // movedFrom goes through formatDayTime, so it must be in a form that function can
                // read.
                Text("перенесена с ${formatDayTime(it)}", color = Cyan700,
                    fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp)
            }
            // When there are no tags, no FlowRow is composed, so its 5 dp top padding is not added
            // either.
            val tags = sessionTags(session)
            if (tags.isNotEmpty()) {
                FlowRow(Modifier.padding(top = 5.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    tags.forEach { (text, state) -> Tag(text, state) }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            // Booked and capacity are shown as they are. The marked count appears only when it is
            // above zero.
            Text("${session.booked}/${session.capacity}", color = title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            if (session.marked > 0) Text("отмечено ${session.marked}", color = Neutral600, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        Icon(painterResource(Res.drawable.ic_caret_right), contentDescription = null, tint = Neutral600,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp).width(20.dp))
    }
}

// Статусные теги тренировки: отменена, идёт сейчас, подмена, накладка, не придут.
private fun sessionTags(s: Session): List<Pair<String, RowStatus>> = buildList {
    // Cancelled and live exclude each other: a cancelled session never gets the live tag, whatever
    // the clock says. Example: a cancelled, substituted session with warned = 2 gives "отменена"
    // (Crit), "подмена" (Wait) and "не придут: 2" (Wait), in that order.
    if (s.status == "canceled") add("отменена" to RowStatus.Crit)
    else if (isLive(s)) add("идёт сейчас" to RowStatus.Wait)
    if (!s.substitutedFrom.isNullOrBlank()) add("подмена" to RowStatus.Wait)
    // A non-blank clash adds a Crit tag. The warned tag is added only for a positive count.
    if (!s.clash.isNullOrBlank()) add("накладка" to RowStatus.Crit)
    if (s.warned > 0) add("не придут: ${s.warned}" to RowStatus.Wait)
}

// Unparsable start/end times count as "not live".
private fun isLive(s: Session): Boolean = runCatching {
    // Both bounds are inclusive, so a session counts as live at exactly its start and at exactly
    // its end. Instant.parse expects ISO-8601 text with an offset. Any parse failure is caught by
    // runCatching and gives false.
    val now = Clock.System.now()
    now >= Instant.parse(s.startsAt) && now <= Instant.parse(s.endsAt)
}.getOrDefault(false)

/**
 * Puts "сегодня", "вчера" or "завтра" before the formatted day when iso equals today(), or today()
 * shifted by −1 or +1 day. The match is plain string equality, so iso must have the same format
 * that today() returns. Any other day gets no prefix.
 */
private fun dayTitle(iso: String): String {
    val prefix = when (iso) {
        today() -> "сегодня · "
        shiftDays(today(), -1) -> "вчера · "
        shiftDays(today(), 1) -> "завтра · "
        else -> ""
    }
    return prefix + formatDay(iso)
}

// Виды записей, которые показываются отдельно от состава группы.

@Composable
private fun SessionRoster(details: SessionDetails, model: SessionsViewModel) {
    // Roster screen for an opened session. The details arrive as a parameter; state is collected
    // here only for detailsLoading, which drives pull-to-refresh.
    val state by model.state.collectAsStateWithLifecycle()
    // Dialog holders. Each dialog shows while its holder is non-null or true, and setting the
    // holder back closes it. They are remembered at this level, so they survive list scrolling but
    // are lost once the roster leaves composition.
    val commentEntry = remember { mutableStateOf<RosterEntry?>(null) }
    val skillEntry = remember { mutableStateOf<RosterEntry?>(null) }
    val showGroupDialog = remember { mutableStateOf(false) }
    val showCancelDialog = remember { mutableStateOf(false) }
    var showMoveDialog = remember { mutableStateOf(false) }
    val unmarkEntry = remember { mutableStateOf<RosterEntry?>(null) }
    val warnedEntry = remember { mutableStateOf<RosterEntry?>(null) }

    val session = details.session
    val roster = details.roster
    // Splits the roster into three lists. Guests are chosen by kind alone, even if they left. All
    // other entries are split on leftGroup, so every entry lands in exactly one of the three
    // lists.
    val guestEntries = roster.filter { it.kind in GUEST_KINDS }
    val activeEntries = roster.filter { it.kind !in GUEST_KINDS && !it.leftGroup }
    val leftEntries = roster.filter { it.kind !in GUEST_KINDS && it.leftGroup }
    val guestsOpen = remember { mutableStateOf(false) }
    val leftOpen = remember { mutableStateOf(false) }
    val canceled = session.status == "canceled"
    // Late counts as present. Example: 2 attended, 1 late, 1 missed and 1 canceled give attended
    // 3, missed 1, marked 4 and notCanceled 4.
    val attendedCount = roster.count { it.status == "attended" || it.status == "late" }
    val missedCount = roster.count { it.status == "missed" }
    var markedCount = attendedCount + missedCount
    // The total counts every entry not cancelled, including unmarked "booked" ones. The header's
    // "marked of total" and the progress bar therefore show how much of the expected roster has
    // been marked.
    val notCanceledCount = roster.count { it.status != "canceled" }
    // notStarted decides which header buttons appear: returning a cancelled session to the
    // schedule, moving it and cancelling it need a session that has not started yet.
    val notStarted = !hasStarted(session)
    // System back closes the roster and returns to the day list instead of leaving the screen.
    PoolBackHandler { model.close() }
    // Pull-to-refresh reloads the same session through model.open(session.id). The indicator
    // follows detailsLoading.
    PoolRefreshBox(state.detailsLoading, { model.open(session.id) }) {
    LazyColumn(Modifier.fillMaxWidth()) {
        addRosterItems(
            this, roster, activeEntries, guestEntries, leftEntries, notCanceledCount, markedCount, session, model,
            canceled, notStarted, attendedCount, missedCount, showGroupDialog, showMoveDialog, showCancelDialog,
            commentEntry, skillEntry, unmarkEntry, warnedEntry, guestsOpen, leftOpen,
        )
    }
    }

    // Each dismiss lambda is remembered once. It only writes null back into the holder, so it
    // stays valid for any entry.
    commentEntry.value?.let { entry ->
        val onCommentDismiss = remember { { commentEntry.value = null } }
        CommentDialog(entry, model, onCommentDismiss)
    }
    skillEntry.value?.let { entry ->
        val onSkillDismiss = remember { { skillEntry.value = null } }
        SkillDialog(entry, model, onSkillDismiss)
    }
    val unmarkTarget = unmarkEntry.value
    if (unmarkTarget != null) {
        // Keyed on the target, so the confirm lambda always acts on the entry now in the dialog.
        // Clearing a mark sends "booked" for that athlete.
        val onUnmarkConfirm = remember(model, unmarkTarget) {
            {
                model.mark(unmarkTarget.athleteId, "booked")
                unmarkEntry.value = null
            }
        }
        val onUnmarkDismiss = remember { { unmarkEntry.value = null } }
        UnmarkDialog(unmarkTarget, onUnmarkConfirm, onUnmarkDismiss)
    }
    val warnedTarget = warnedEntry.value
    if (warnedTarget != null) {
        // Confirming that an athlete who warned of an absence came anyway marks them "attended".
        val onWarnedConfirm = remember(model, warnedTarget) {
            {
                model.mark(warnedTarget.athleteId, "attended")
                warnedEntry.value = null
            }
        }
        val onWarnedDismiss = remember { { warnedEntry.value = null } }
        WarnedCameDialog(warnedTarget, onWarnedConfirm, onWarnedDismiss)
    }

    if (showGroupDialog.value) {
        // The text holder is remembered inside this if. It starts empty each time the dialog
        // opens, and is dropped when the dialog closes.
        val announcementText = remember { mutableStateOf("") }
        val onGroupDismiss = remember { { showGroupDialog.value = false } }
        PoolDialog(
            title = "Объявление группе",
            onDismiss = onGroupDismiss,
            {
                // Sends the field's text as it is, without trimming and without a check for an
                // empty field, then closes the dialog.
                TextButton({
                    model.announce(announcementText.value)
                    showGroupDialog.value = false
                }) { Text("Отправить всем родителям") }
            },
        ) {
            Text(
                "Уйдёт уведомлением родителям всех, кто записан в группу.",
                fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700,
            )
            Spacer(Modifier.height(10.dp))
            val text = announcementText.value
            val onTextChange = remember { { value: String -> announcementText.value = value } }
            PoolField(
                text,
                onTextChange,
                placeholder = "Например: приносить шапочки",
                singleLine = false, minLines = 2,
            )
        }
    }

    if (showCancelDialog.value) {
        // Same reset-on-open pattern as the announcement text. The confirm button is not gated on
        // the reason, so an empty reason can be sent.
        val cancelReason = remember { mutableStateOf("") }
        val onCancelDismiss = remember { { showCancelDialog.value = false } }
        PoolDialog(
            title = "Отменить тренировку?",
            onDismiss = onCancelDismiss,
            {
                TextButton({ showCancelDialog.value = false }) { Text("Не отменять") }
                TextButton({
                    model.cancel(cancelReason.value)
                    showCancelDialog.value = false
                }) { Text("Отменить тренировку") }
            },
        ) {
            // Uses dayTitle, so the confirmation names the day with the today, yesterday or
            // tomorrow prefix when one applies.
            Text(
                "${session.groupName} — ${dayTitle(session.date)}, ${formatTime(session.startsAt)}.",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, color = Ink,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Отменится только этот день — расписание группы не изменится. Родители получат уведомление. Восстановления за отмену нет — оно только по больничному. До начала тренировку можно вернуть в расписание, но уведомление об отмене родители уже получат.",
                fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700,
            )
            Spacer(Modifier.height(10.dp))
            val reason = cancelReason.value
            val onReasonChange = remember { { value: String -> cancelReason.value = value } }
            PoolField(
                reason, onReasonChange, "Причина — её увидят родители",
            )
        }
    }

    // MoveSessionDialog keeps its own date, time and note state, so only the open flag is kept
    // here.
    if (showMoveDialog.value) {
        val onMoveDismiss = remember { { showMoveDialog.value = false } }
        MoveSessionDialog(session, model, onMoveDismiss)
    }
}

/**
 * These helpers only read or write the holder's value, and do nothing beyond that single access.
 */
private fun firstEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun secondEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun firstFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFirstFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun secondFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSecondFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun thirdFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setThirdFlag(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun thirdEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun fourthEntry(state: MutableState<RosterEntry?>): RosterEntry? = state.value

private fun guestsExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setGuestsExpanded(state: MutableState<Boolean>, b: Boolean) { state.value = b }

private fun leftExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setLeftExpanded(state: MutableState<Boolean>, b: Boolean) { state.value = b }

/**
 * Opens the session by id, the same way a tap on a SessionRow does.
 */
private fun openSession(model: SessionsViewModel, session: Session) {
    model.open(session.id)
}

/**
 * Builds the roster list in this order: header item, empty note, members, the guest section, the
 * left-the-group section, then the footer. Each section has a fold header followed by its rows
 * when expanded. The expanded flags are read while the list content is built, so toggling one
 * rebuilds the list and adds or removes that section's rows.
 */
private fun addRosterItems(
    scope: LazyListScope,
    allEntries: List<RosterEntry>,
    members: List<RosterEntry>,
    guests: List<RosterEntry>,
    leftGroup: List<RosterEntry>,
    total: Int,
    marked: Int,
    session: Session,
    model: SessionsViewModel,
    canceled: Boolean,
    notStarted: Boolean,
    attended: Int,
    missed: Int,
    announceOpen: MutableState<Boolean>,
    moveOpen: MutableState<Boolean>,
    cancelOpen: MutableState<Boolean>,
    commentFor: MutableState<RosterEntry?>,
    skillFor: MutableState<RosterEntry?>,
    unmarking: MutableState<RosterEntry?>,
    cameAnyway: MutableState<RosterEntry?>,
    guestsExpandedState: MutableState<Boolean>,
    leftExpandedState: MutableState<Boolean>,
) {
    scope.item {
        sessionRosterItem(
            total,
            marked,
            session,
            model,
            canceled,
            notStarted,
            attended,
            missed,
            announceOpen,
            moveOpen,
            cancelOpen,
        )
    }
    // Checks the whole roster, so the note appears only when there are no entries of any kind. A
    // roster holding only guests shows no note.
    if (allEntries.isEmpty()) {
        scope.item { EmptyRosterNote() }
    }
    // Adds one row item per roster entry.
    val addRows: (List<RosterEntry>) -> Unit = { rows ->
        rosterRows(scope, canceled, model, commentFor, skillFor, unmarking, cameAnyway, rows)
    }
    addRows(members)
    // Guests and members who left the group go into collapsible sections.
    if (guests.isNotEmpty()) {
        scope.item {
            val count = guests.size
            val expanded = guestsExpanded(guestsExpandedState)
            // The toggle reads the holder when tapped, so one remembered lambda flips it correctly
            // on every tap.
            val onToggle = remember {
                { setGuestsExpanded(guestsExpandedState, !guestsExpanded(guestsExpandedState)) }
            }
            FoldKicker("Гости", count, expanded, onToggle)
        }
        if (guestsExpanded(guestsExpandedState)) {
            addRows(guests)
        }
    }
    if (leftGroup.isNotEmpty()) {
        scope.item {
            val count = leftGroup.size
            val expanded = leftExpanded(leftExpandedState)
            val onToggle = remember {
                { setLeftExpanded(leftExpandedState, !leftExpanded(leftExpandedState)) }
            }
            FoldKicker("Ушли из группы", count, expanded, onToggle)
        }
        if (leftExpanded(leftExpandedState)) {
            addRows(leftGroup)
        }
    }
    scope.item { RosterFooter() }
}

/**
 * Header item of the session roster: title, cancel/move/substitution notes,
 * attendance summary, progress bar and the row of actions.
 */
@Composable
private fun LazyItemScope.sessionRosterItem(
    total: Int,
    marked: Int,
    session: Session,
    model: SessionsViewModel,
    isCancelled: Boolean,
    isUpcoming: Boolean,
    present: Int,
    absent: Int,
    announceOpen: MutableState<Boolean>,
    moveOpen: MutableState<Boolean>,
    cancelOpen: MutableState<Boolean>,
) {
    // Header column: title and subtitle, then notes about cancellation, move and substitution,
    // then the attendance summary.
    Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
        // Example subtitle: "сегодня · <day>, 16:15 · <coach> · дорожка 3". A null lane is dropped
        // by listOfNotNull. A null or blank coach is replaced by the "no coach assigned" text.
        val subtitle = listOfNotNull(
            dayTitle(session.date) + ", " + formatTime(session.startsAt),
            session.coachName?.takeIf { !it.isBlank() } ?: "тренер не назначен",
            session.lane?.let { "дорожка $it" },
        ).joinToString(" · ")
        // The header's back arrow closes the roster, the same as system back.
        val onBack = remember(model) { model::close }
        ScreenHeader(session.groupName, subtitle, onBack)

        if (isCancelled) {
            // The reason is trimmed, and a blank one becomes an empty string. Once the session has
            // started, a sentence is added saying it cannot be returned to the schedule; this
            // matches the hidden return button.
            val reason = session.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let { " Причина: $it." } ?: ""
            Text(
                text = "Тренировка отменена, родители уведомлены." + reason +
                    (if (isUpcoming) "" else " Тренировка уже прошла — вернуть её в расписание нельзя."),
                modifier = Modifier.padding(bottom = 8.dp),
                color = Magenta700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }

        session.movedFrom?.takeIf { !it.isBlank() }?.let { movedFrom ->
            val reason = session.moveReason?.trim()?.takeIf { it.isNotEmpty() }?.let { ". Причина: $it" } ?: ""
            Text(
                text = "Перенесена с " + formatDayTime(movedFrom) + reason,
                modifier = Modifier.padding(bottom = 6.dp),
                color = Cyan700,
                fontSize = 13.5.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 18.sp,
            )
        }

        session.substitutedFrom?.takeIf { !it.isBlank() }?.let { substitutedFrom ->
            Text(
                text = "Подмена: тренировку ведут вместо " + substitutedFrom,
                modifier = Modifier.padding(bottom = 6.dp),
                color = Cyan700,
                fontSize = 13.5.sp,
                fontStyle = FontStyle.Italic,
                lineHeight = 18.sp,
            )
        }

        // total is the count of entries not cancelled, passed in from SessionRoster, not the
        // capacity. Capacity appears only in the "мест" part of the next line.
        Text(
            text = "Отмечено $marked из $total",
            color = Ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 21.sp,
        )
        Text(
            text = listOfNotNull(
                "было $present",
                "не были $absent",
                "мест $total из ${session.capacity}",
            ).joinToString(" · "),
            modifier = Modifier.padding(bottom = 10.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }

    // The guard avoids 0/0, which is NaN, when the roster is empty or fully cancelled. Example: 3
    // marked of 4 gives 0.75.
    ThinProgressBar(
        if (total == 0) 0f else marked.toFloat() / total,
        Modifier.padding(horizontal = PoolScreenPadding),
    )

    FlowRow(
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        sessionRosterFlowContent(isCancelled, isUpcoming, model, announceOpen, moveOpen, cancelOpen)
    }
}

/**
 * Which buttons are shown: for a cancelled, upcoming session, announce and return to schedule; for
 * a cancelled, started session, announce only; for an active, started session, announce only; for
 * an active, upcoming session, announce, move and cancel. Every button only opens a dialog holder
 * except the return button, which calls model.restore() directly with no confirmation.
 */
@Composable
private fun sessionRosterActions(
    cancelled: Boolean,
    upcoming: Boolean,
    model: SessionsViewModel,
    announceOpen: MutableState<Boolean>,
    transferOpen: MutableState<Boolean>,
    cancelOpen: MutableState<Boolean>,
    rowScope: FlowRowScope,
) {
    // Shown whether or not the session has started.
    PoolButton(
        "Объявление группе",
        { setAnnounceOpen(announceOpen, true) },
        variant = PoolButtonVariant.Secondary,
        fullWidth = true,
        icon = Res.drawable.ic_megaphone,
    )
    // A cancelled session shows only the announcement and, before it starts, the return button;
    // returning here hides transfer and cancel.
    if (cancelled) {
        if (upcoming) {
            // Remembered per model instance, so the same lambda is reused across recompositions.
            val onReturned = remember(model) { { model.restore() } }
            PoolButton(
                "Вернуть в расписание",
                onReturned,
                fullWidth = true,
            )
        }
        return
    }
    // After the start there is nothing to move or cancel, so only the announcement button stays.
    if (!upcoming) return
    PoolButton(
        "Перенести",
        { setTransferOpen(transferOpen, true) },
        variant = PoolButtonVariant.Secondary,
        fullWidth = true,
        icon = Res.drawable.ic_arrows_left_right,
    )
    PoolButton(
        "Отменить тренировку",
        { setCancelOpen(cancelOpen, true) },
        variant = PoolButtonVariant.Ghost,
        destructive = true,
        fullWidth = true,
    )
}

/**
 * Returns the current text. Calling it during composition makes the caller recompose when the text
 * changes.
 */
private fun readAnnounceText(text: MutableState<String>) = text.value

/**
 * Inline announcement row. Cancel closes it. Send trims the text, announces it and closes. Send is
 * enabled only while the text has a non-blank character.
 */
@Composable
private fun announceRow(
    model: SessionsViewModel,
    announceOpen: MutableState<Boolean>,
    announceText: MutableState<String>,
) {
    PoolButton(
        "Отмена",
        { setAnnounceOpen(announceOpen, false) },
        variant = PoolButtonVariant.Secondary,
    )
    // Created once per model, but it reads the holder when tapped, so it always sends the latest
    // text.
    val onSend = remember(model) {
        {
            model.announce(readAnnounceText(announceText).trim())
            setAnnounceOpen(announceOpen, false)
        }
    }
    PoolButton(
        "Отправить",
        onSend,
        enabled = readAnnounceText(announceText).isNotBlank(),
    )
}

private fun readCancelText(text: MutableState<String>) = text.value

/**
 * Inline cancel row. "Не отменять" only closes it. The destructive button trims the reason,
 * cancels the session and closes; it is enabled only for a non-blank reason.
 */
@Composable
private fun cancelRow(
    model: SessionsViewModel,
    cancelOpen: MutableState<Boolean>,
    cancelText: MutableState<String>,
) {
    PoolButton(
        "Не отменять",
        { setCancelOpen(cancelOpen, false) },
        variant = PoolButtonVariant.Secondary,
    )
    // Reads the reason when tapped, so the remembered lambda never sends stale text.
    val onCancel = remember(model) {
        {
            model.cancel(readCancelText(cancelText).trim())
            setCancelOpen(cancelOpen, false)
        }
    }
    PoolButton(
        "Отменить",
        onCancel,
        destructive = true,
        enabled = readCancelText(cancelText).isNotBlank(),
    )
}

// One athlete's roster line: name, metadata, mark, awards and coach comment.
@Composable
private fun RosterRow(
    entry: RosterEntry,
    sessionCanceled: Boolean,
    model: SessionsViewModel,
    onComment: () -> Unit,
    onSkill: () -> Unit,
    onUnmark: () -> Unit,
    onCameAnyway: () -> Unit,
) {
    // Maps the entry status to the segment choice. "attended" and "late" show Was. "missed" shows
    // Not. "canceled" shows Not only when the absence was warned (warnedAt set), and nothing
    // otherwise. "booked" and any other status show nothing.
    val mark = when (entry.status) {
        "attended" -> Mark.Was
        "late" -> Mark.Was
        "canceled" -> if (entry.warnedAt != null) Mark.Not else null
        "missed" -> Mark.Not
        else -> null
    }
    // A blank phone is treated as no phone, which hides both the phone line and the call button.
    val phone = entry.contactPhone?.takeIf { it.isNotBlank() }
    // Awards can be given only to athletes marked present, whether attended or late.
    val showAttendanceRefIf = entry.status == "attended" || entry.status == "late"
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.name, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                val meta = rosterMeta(entry)
                if (meta.isNotEmpty()) {
                    Text(
                        text = buildAnnotatedString {
                            meta.forEachIndexed { index, (text, color) ->
                                if (index > 0) {
                                    withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                                }
                                withStyle(SpanStyle(color = color)) { append(text) }
                            }
                        },
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        lineHeight = 17.sp,
                    )
                }
                phone?.let { raw ->
                    Text(formatPhone(raw), color = Neutral600, fontSize = 13.sp, lineHeight = 17.sp)
                }
            }
            // In a cancelled session the marking control is not shown at all.
            if (!sessionCanceled) {
                Spacer(Modifier.width(10.dp))
                PoolSegment(
                    items = Mark.entries.toList(),
                    selected = mark,
                    label = { it.title },
                    onSelect = { chosen ->
                        when {
                            // Tapping the option that is already selected asks to clear the mark.
                            // Example: for a late entry, tapping Was opens the unmark dialog,
                            // while tapping Not sends "missed" directly. For an unmarked entry,
                            // Was sends "attended".
                            chosen == mark -> onUnmark()
                            // marking Was on a warned absence means the athlete came anyway
                            chosen == Mark.Was && warnedAbsence(entry) -> onCameAnyway()
                            else -> model.mark(
                                entry.athleteId,
                                if (chosen == Mark.Was) "attended" else "missed",
                            )
                        }
                    },
                )
            }
        }
        // In a cancelled session this row is composed only when there is a phone, and then it
        // holds just the call button.
        if (!sessionCanceled || phone != null) {
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (showAttendanceRefIf && !sessionCanceled) {
                    // Groups awards by a key. A cloud always maps to "cloud"; any other award maps
                    // to its reason, else its tier, else its kind. Example: a medal with reason
                    // "effort" lights up the effort button. For a repeated key, associateBy keeps
                    // the last award, and that award is the one a tap removes.
                    val given = entry.awards.associateBy { award ->
                        if (award.kind == "cloud") "cloud" else (award.reason ?: award.tier ?: award.kind)
                    }
                    AwardButton("Медаль", given["attendance"], { model.removeAward(it) }, { model.rosterRowMedalAttendance(entry) })
                    AwardButton("За дисциплину", given["discipline"], { model.removeAward(it) }, { model.rosterRowMedalDiscipline(entry) })
                    AwardButton("За старание", given["effort"], { model.removeAward(it) }, { model.rosterRowMedalEffort(entry) })
                    // The skill award opens SkillDialog instead of being given at once, because it
                    // needs a note describing the skill.
                    AwardButton("За новый навык", given["progress"], { model.removeAward(it) }, onSkill)
                    AwardButton("Замечание", given["cloud"], { model.removeAward(it) }, { model.rosterRowCloud(entry) })
                }
                if (!sessionCanceled) {
                    val hasComment = !entry.coachComment.isNullOrBlank()
                    PoolButton(
                        text = if (hasComment) "Комментарий" else "+ комментарий",
                        onClick = onComment,
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                    )
                }
                phone?.let { raw ->
                    PoolButton(
                        "Позвонить",
                        onClick = {
                            val digits = raw.filter { it.isDigit() }
                            openUrl("tel:+$digits")
                        },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                        icon = Res.drawable.ic_phone,
                    )
                }
            }
        }
        // Shown whenever any cloud award exists, to explain that a remark is not an award and that
        // tapping again removes it.
        if (showAttendanceRefIf && !sessionCanceled && entry.awards.any { it.kind == "cloud" }) {
            Text(
                "Замечание — не награда: родителю ушло уведомление. Нажмите ещё раз, чтобы снять.",
                modifier = Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
        }
        // The coach comment stays visible even in a cancelled session, where it can no longer be
        // edited.
        entry.coachComment?.takeIf { it.isNotBlank() }?.let { comment ->
            Text(
                "Комментарий тренера: $comment",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Thin wrappers that give a "medal" with a fixed reason. The cloud is given with no reason, which
 * is why its key in RosterRow is fixed to "cloud".
 */
private fun SessionsViewModel.rosterRowMedalAttendance(entry: RosterEntry) =
    giveAward(entry.athleteId, "medal", "attendance")

private fun SessionsViewModel.rosterRowMedalDiscipline(entry: RosterEntry) =
    giveAward(entry.athleteId, "medal", "discipline")

private fun SessionsViewModel.rosterRowMedalEffort(entry: RosterEntry) =
    giveAward(entry.athleteId, "medal", "effort")

private fun SessionsViewModel.rosterRowCloud(entry: RosterEntry) =
    giveAward(entry.athleteId, "cloud")

/**
 * Toggle button. With an award present it is Primary, and a tap removes that exact award. Without
 * one it is Secondary, and a tap gives a new one.
 */
@Composable
private fun AwardButton(
    title: String,
    award: AwardGiven?,
    onRemove: (AwardGiven) -> Unit,
    onGive: () -> Unit,
) {
    PoolButton(
        text = title,
        onClick = {
            if (award != null) onRemove(award) else onGive()
        },
        variant = if (award != null) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
        fullWidth = true,
    )
}

/** Статусные бейджи строки спортсмена. */
private fun rosterMeta(entry: RosterEntry): List<Pair<String, Color>> = buildList {
    // Уход из группы отмечается только у постоянных участников, не у гостей.
    if (entry.leftGroup && entry.kind !in GUEST_KINDS) {
        // The leave date is formatted when present. Example: a non-blank leftOn gives "ушёл из
        // группы <date>", and otherwise the text has no date.
        val note = entry.leftOn?.takeIf { it.isNotBlank() }
            ?.let { "ушёл из группы ${formatDate(it)}" } ?: "ушёл из группы"
        add(note to Neutral700)
    }
    // makeup shows the home group after " · " when present; listOfNotNull drops a null homeGroup.
    // single and trial get a fixed word each.
    when (entry.kind) {
        "makeup" -> add(
            listOfNotNull("восстанавливает тренировку", entry.homeGroup)
                .joinToString(" · ") to Cyan700,
        )
        "single" -> add("разовая" to Cyan700)
        "trial" -> add("пробная" to Cyan700)
    }
    // Badge order is: left note, kind, warning, admission issue. RosterRow joins them with " · "
    // and colours each one separately.
    warnNote(entry)?.let { add(it) }
    // admissionIssue gets the certificate expiry, today() and the entry's health flags. Any
    // non-null result is added in magenta.
    admissionIssue(entry.certValidTo, today(), entry.certRequired, entry.cleared, entry.healthStatus)
        ?.let { add(it to Magenta700) }
}

/** Предупреждение о пропуске или опоздании: текст и тон бейджа по статусу записи. */
private fun warnNote(entry: RosterEntry): Pair<String, Color>? {
    // With no warnedAt there is no badge, whatever the status, minutes or reason.
    val warnedAt = entry.warnedAt ?: return null
    // Zero or negative minutes count as no minutes.
    val minutes = entry.lateMinutes?.takeIf { it > 0 }
    val cancel = entry.status == "canceled"
    // Example: status "canceled" gives "не придёт" even if minutes are set. "booked" with 10
    // minutes gives "опоздает на 10 мин". "booked" without minutes gives "опоздает". Any other
    // status gives "не придёт".
    val head = when {
        cancel -> "не придёт"
        minutes != null -> "опоздает на $minutes мин"
        entry.status == "booked" -> "опоздает"
        else -> "не придёт"
    }
    val reason = entry.warnReason?.trim()?.takeIf { it.isNotEmpty() }
    // The reason is appended after " — " only when it is non-blank after trimming, e.g. "опоздает
    // на 10 мин — <reason>".
    val text = listOfNotNull(head, reason).joinToString(" — ")
    // The tone follows the status alone: magenta for canceled, cyan for booked, and neutral for
    // anything else.
    val tone = when (entry.status) {
        "canceled" -> Magenta700
        "booked" -> Cyan700
        else -> Neutral700
    }
    return text to tone
}

/**
 * Comment editor. Save sends the text as typed, untrimmed, then closes. Cancel closes without
 * saving.
 */
@Composable
private fun CommentDialog(entry: RosterEntry, viewModel: SessionsViewModel, onClose: () -> Unit) {
    // Captured once when the dialog opens, so the hint below keeps reflecting the comment that
    // existed before editing. A missing coach comment gives an empty string.
    val existing = remember {
        entry.coachComment.orEmpty()
    }
    // The field starts with the existing comment, or empty when there is none.
    var text by remember { mutableStateOf(existing) }
    PoolDialog(
        title = "Комментарий: ${entry.name}",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton("Сохранить", { viewModel.saveComment(entry.athleteId, text); onClose() })
        },
    ) {
        Text(
            "Комментарий про этого ребёнка: родитель получит уведомление и увидит его в кабинете. Отметку «был / не был» он не меняет.",
            fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The field is multi-line, with at least two lines shown.
        PoolField(
            text, { text = it }, label = "Что сказать родителю", placeholder = "Например: отлично плыл на спине",
            singleLine = false, minLines = 2,
        )
        // Подсказка нужна, только если комментарий уже был.
        if (existing.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Пустое поле сотрёт комментарий — родителю об этом не сообщат.",
                fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Диалог «Новый навык»: выдаёт медаль с reason = "progress",
 * а сам навык уходит в заметку награды.
 */
@Composable
private fun SkillDialog(entry: RosterEntry, viewModel: SessionsViewModel, onClose: () -> Unit) {
    // Pre-filled from the first award with reason "progress", so reopening the dialog shows the
    // skill already recorded.
    var skill by remember {
        mutableStateOf(entry.awards.firstOrNull { it.reason == "progress" }?.note.orEmpty())
    }
    PoolDialog(
        title = "Новый навык: ${entry.name}",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Выдать медаль",
                {
                    // Gives a medal with reason "progress" and the trimmed skill as its note, then
                    // closes. The button stays disabled while the skill is blank.
                    viewModel.giveAward(entry.athleteId, "medal", "progress", note = skill.trim())
                    onClose()
                },
                enabled = skill.isNotBlank(),
            )
        },
    ) {
        Text(
            "Что освоил? Родитель увидит это в кабинете как награду.",
            fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        PoolField(skill, { skill = it }, label = "Какой навык", placeholder = "прыжок с тумбы")
    }
}

/**
 * Диалог «Перенести тренировку»: новый день и время начала.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MoveSessionDialog(session: Session, viewModel: SessionsViewModel, onClose: () -> Unit) {
    // Keeps the first 10 characters of session.date, i.e. the date part when the value is an ISO
    // date or timestamp.
    var date by remember { mutableStateOf(session.date.take(10)) }
    // rememberTimeChoice gets the session's formatted start time and "16:15". The returned state
    // drives TimeInput and provides asText() for the move call.
    val time = rememberTimeChoice(formatTime(session.startsAt), "16:15")
    var note by remember { mutableStateOf("") }
    // Переносить можно только на время, которое ещё не наступило.
    val ahead = isAhead(poolInstant(date, time.asText()))

    PoolDialog(
        title = "Перенести тренировку",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Перенести",
                {
                    // The date is sent as typed and the note is trimmed. The button is enabled
                    // only while the chosen moment is ahead.
                    viewModel.move(date, time.asText(), note.trim())
                    onClose()
                },
                enabled = ahead,
            )
        },
    ) {
        Text(
            "Сейчас: ${session.date.take(10)}, ${formatTime(session.startsAt)}",
            fontSize = 14.sp, color = Neutral700, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(10.dp))
        // The date is free text, with a placeholder showing the expected year-month-day order.
        PoolField(date, { date = it }, label = "Дата", placeholder = "ГГГГ-ММ-ДД")
        Spacer(Modifier.height(10.dp))
        TimeInput(state = time)
        PoolField(note, { note = it }, label = "Комментарий")
        // Shown whenever the chosen moment is not ahead, which is also when the Move button is
        // disabled.
        if (!ahead) {
            Spacer(Modifier.height(8.dp))
            Text("Это время уже прошло.", fontSize = 13.sp, color = Neutral700, lineHeight = 18.sp)
        }
    }
}

/**
 * Button pair for the move dialog. It reads the day and reason holders when tapped, trims the
 * reason, calls model.move, then dismisses.
 */
@Composable
private fun MoveSessionDialogButtons(
    onDismiss: () -> Unit,
    model: SessionsViewModel,
    timeState: TimePickerState,
    canMove: Boolean,
    dayState: MutableState<String>,
    reasonState: MutableState<String>
) {
    // The third positional argument is the button variant.
    PoolButton("\u041E\u0442\u043C\u0435\u043D\u0430", onDismiss, PoolButtonVariant.Secondary)
    PoolButton("\u041F\u0435\u0440\u0435\u043D\u0435\u0441\u0442\u0438", {
        model.move(selectedDay(dayState), timeState.asText(), reason(reasonState).trim())
        onDismiss()
    }, enabled = canMove)
}

@Composable
private fun MoveSessionDialogContent(
    session: Session,
    timeState: TimePickerState,
    canMove: Boolean,
    dayState: MutableState<String>,
    reasonState: MutableState<String>
) {
    // Scrollable column with an explanation, a day field, a reason field, a label and a time
    // picker.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The text includes the group name, dayTitle of the current date and the formatted start
        // time.
        Text(
            "\u041F\u0435\u0440\u0435\u0435\u0434\u0435\u0442 \u0442\u043E\u043B\u044C\u043A\u043E \u044D\u0442\u0430 " +
                    "\u0442\u0440\u0435\u043D\u0438\u0440\u043E\u0432\u043A\u0430 \u2014 ${session.groupName}, " +
                    "\u0441\u0435\u0439\u0447\u0430\u0441 ${dayTitle(session.date)}, " +
                    "${formatTime(session.startsAt)}. \u0417\u0430\u043F\u0438\u0441\u0438 " +
                    "\u0441\u043E\u0445\u0440\u0430\u043D\u044F\u0442\u0441\u044F, " +
                    "\u0440\u043E\u0434\u0438\u0442\u0435\u043B\u044F\u043C \u0443\u0439\u0434\u0451\u0442 \u0443\u0432\u0435\u0434\u043E\u043C\u043B\u0435\u043D\u0438\u0435.",
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The chosen day is stored in dayState, which MoveSessionDialogButtons reads when the move
        // is confirmed.
        DateField(
            value = selectedDay(dayState),
            onChange = { setSelectedDay(dayState, it) },
            label = "\u041D\u043E\u0432\u044B\u0439 \u0434\u0435\u043D\u044C",
        )
        Spacer(Modifier.height(12.dp))
        // The reason is stored in reasonState; the buttons trim it before sending.
        PoolField(
            value = reason(reasonState),
            onValueChange = { setReason(reasonState, it) },
            label = "\u041F\u0440\u0438\u0447\u0438\u043D\u0430 \u2014 \u0435\u0451 " +
                    "\u0443\u0432\u0438\u0434\u044F\u0442 \u0437\u0430\u043F\u0438\u0441\u0430\u043D\u043D\u044B\u0435",
            placeholder = "\u0427\u0430\u0448\u0443 \u0437\u0430\u043D\u044F\u043B\u0438 " +
                    "\u0441\u043E\u0440\u0435\u0432\u043D\u043E\u0432\u0430\u043D\u0438\u044F",
        )
        Spacer(Modifier.height(14.dp))
        Text("\u041D\u043E\u0432\u043E\u0435 \u0432\u0440\u0435\u043C\u044F", color = Ink.copy(alpha = 0.7f),
            fontSize = 12.sp, lineHeight = 15.sp)
        Spacer(Modifier.height(5.dp))
        // The picker writes into timeState, the same state the buttons turn into text with
        // asText().
        TimePicker(timeState, colors = poolTimePickerColors())
        // The magenta warning shows whenever canMove is false.
        if (!canMove) {
            Spacer(Modifier.height(10.dp))
            Text(
                "\u041F\u0435\u0440\u0435\u043D\u0435\u0441\u0442\u0438 \u043C\u043E\u0436\u043D\u043E " +
                        "\u0442\u043E\u043B\u044C\u043A\u043E \u043D\u0430 \u0431\u0443\u0434\u0443\u0449\u0435\u0435 \u0432\u0440\u0435\u043C\u044F.",
                color = Magenta700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

// Accessors and setters for the state holders used by the session screens.

private fun adminSessionsState(state: State<SessionsState>): SessionsState {
    // These helpers only return a state's value or assign a new one, with no other effect.
    return state.value
}

private fun weekState(state: State<PoolWeekState>): PoolWeekState {
    return state.value
}

private fun setWeekCell(s: MutableState<WeekCell?>, cell: WeekCell) {
    s.value = cell
}

private fun laneBookingsState(state: State<LaneBookingsState>): LaneBookingsState {
    return state.value
}

private fun rosterSessionsState(state: State<SessionsState>): SessionsState {
    return state.value
}

private fun setRosterEntry(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterEntry2(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterEntry3(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterEntry4(s: MutableState<RosterEntry?>, entry: RosterEntry) {
    s.value = entry
}

private fun setRosterText(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setRosterText2(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setCommentText(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setSkillText(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setSelectedDay(s: MutableState<String>, s2: String) {
    s.value = s2
}

private fun setReason(s: MutableState<String>, s2: String) {
    s.value = s2
}

// Content of the day's session list: header with the day stepper, counters and notices,
// the lanes window, the loading, empty and error states, and the sessions themselves.
private fun sessionsOfDayContent(
    state: SessionsState,
    weekVm: PoolWeekViewModel,
    vm: SessionsViewModel,
    onOpenSession: (String, String) -> Unit,
    onOpenBooking: (String, String) -> Unit,
    onBack: () -> Unit,
    waitingCount: Int,
    warnedAbsentCount: Int,
    noTrainerCount: Int,
    weekState: State<PoolWeekState>,
    selectedCell: MutableState<WeekCell?>,
    bookingsVm: LaneBookingsViewModel,
    lazyScope: LazyListScope,
) {
    // Header item: title with dayTitle, the day stepper, the summary line and the no-trainer
    // notice.
    lazyScope.item {
        Column(
            Modifier.padding(horizontal = PoolScreenPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header's back action leaves the whole screen through onBack.
            ScreenHeader(
                "Тренировки",
                dayTitle(state.date),
                onBack,
            )
            val date = state.date
            // The stepper picks a date through showDay or moves by days through shiftDay.
            DayStepper(
                date,
                vm::showDay,
                onShift = vm::shiftDay,
            )
            // lessons() counts every session of the day, cancelled ones included, while the
            // waiting and warned counts cover only active ones. The warned part appears only when
            // it is positive.
            if (state.sessions.isNotEmpty()) {
                val list = listOfNotNull(
                    lessons(state.sessions.size),
                    "ожидается $waitingCount",
                    warnedAbsentCount.takeIf { it > 0 }?.let { "предупредили о пропуске: $it" },
                )
                Text(
                    list.joinToString(" · "),
                    Modifier.padding(top = 10.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // Shown only when some active session has no coach.
            if (noTrainerCount > 0) {
                Text(
                    "Без тренера: $noTrainerCount — назначьте в «Расписании чаши» или в группе.",
                    Modifier.padding(top = 4.dp),
                    color = Magenta700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            Spacer(Modifier.height(6.dp))
        }
    }
    // Gets the week state's current value, read here while the list is built. Tapping a cell
    // stores it in selectedCell, which opens WeekCellDialog. The ask action goes through
    // sessionsOfDayAsk.
    lazyScope.lanesWindow(
        state.date,
        weekState.value,
        weekVm,
        { selectedCell.value = it },
        vm::showDay,
        onOpenSession,
        onOpenBooking,
        { sessionsOfDayAsk(bookingsVm, state) },
    )
    // The spinner shows only on a first load with nothing on screen. Reloads keep the list and use
    // the refresh indicator instead.
    if (state.loading && state.sessions.isEmpty()) {
        lazyScope.item {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
    // Not loading and still empty. If the day has loaded it is simply empty; otherwise the load
    // failed and a retry via vm::load is offered.
    if (!state.loading && state.sessions.isEmpty()) {
        lazyScope.item {
            if (state.loaded) {
                EmptyState(
                    "В этот день тренировок нет",
                    "Тренировки появляются из расписания чаши — загляните в соседний день.",
                )
            } else {
                // A null or blank error falls back to a generic hint to check the connection.
                val errorState = state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь и повторите"
                ErrorState(
                    "Не удалось загрузить день",
                    errorState,
                    vm::load,
                )
            }
        }
    }
    if (state.sessions.isNotEmpty()) {
        // A fixed key keeps the gap's identity stable among the session items.
        lazyScope.item("sessions-gap") {
            Spacer(Modifier.height(10.dp))
        }
    }
    // LazyColumn requires unique keys, so session ids must not repeat within a day.
    lazyScope.items(state.sessions, key = { it.id }) { session ->
        SessionRow(session) { vm.open(session.id) }
    }
    lazyScope.item {
        Spacer(Modifier.height(24.dp))
    }
}

// Past days have nothing to ask for, so the request goes without a date.
private fun sessionsOfDayAsk(model: LaneBookingsViewModel, state: SessionsState) {
    // Compares dates as strings, which matches calendar order for same-format ISO dates. A past
    // day sends null; today or a later day sends the date.
    val date = state.date
    model.ask(if (date < today()) null else date)
}

/**
 * Тренировки дня: шапка с переключением дня, окно дорожек недели, список тренировок и диалог
 * выбранной клетки сетки.
 */
@Composable
private fun SessionsOfDay(
    state: SessionsState,
    viewModel: SessionsViewModel,
    bookings: LaneBookingsViewModel,
    onBack: () -> Unit,
) {
    // System back leaves the screen from the day list.
    PoolBackHandler(onBack = onBack)
    // Отменённые тренировки не входят ни в счётчики, ни в «без тренера».
    val active = state.sessions.filter { it.status != "canceled" }
    // Counts cover active sessions only. Example: booked 8 and 6 with warned 1 and 2 give warned 3
    // and expected 11.
    val warned = active.sumOf { it.warned }
    val expected = active.sumOf { it.booked } - warned
    val noTrainer = active.count { it.coachName.isNullOrBlank() }
    // The week view model is built by poolViewModel with the API and session, and its state is
    // collected below.
    val lanes = poolViewModel { PoolWeekViewModel(it.api, it.session) }
    val weekState = lanes.state.collectAsStateWithLifecycle()
    val selectedCell = remember { mutableStateOf<WeekCell?>(null) }
    // Неделя дорожек подтягивается под выбранный день, когда день загрузился.
    LaunchedEffect(state.date, state.revision, state.loading) {
        // Runs again when the date, revision or loading flag changes, but pushes the day to the
        // week view only once loading has finished.
        if (!state.loading) lanes.show(state.date, state.revision)
    }
    // После изменений в бронях ячейки перечитываются.
    val bookState by bookings.state.collectAsStateWithLifecycle()
    // Skips revision 0, so the lanes are not reloaded on first composition, only after a booking
    // change.
    LaunchedEffect(bookState.revision) {
        if (bookState.revision > 0) lanes.load()
    }
    // Тренировка другого дня открывается после переключения на её день.
    val onOpenSession: (String, String) -> Unit = { id, date ->
        if (date.isNotBlank() && date != state.date) viewModel.showDay(date)
        viewModel.open(id)
    }
    // Opens a booking card by id and day id through the booking view model.
    val onOpenBooking: (String, String) -> Unit = { id, dayId -> bookings.openCard(id, dayId) }
    // The refresh indicator shows only when sessions are already listed; a first load shows the
    // spinner instead.
    PoolRefreshBox(state.loading && state.sessions.isNotEmpty(), { viewModel.load() }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            sessionsOfDayContent(
                state, lanes, viewModel, onOpenSession, onOpenBooking, onBack, expected, warned, noTrainer,
                weekState, selectedCell, bookings, this,
            )
        }
    }
    // Each action clears the selected cell before acting. A missing date falls back to the cell's
    // own date.
    selectedCell.value?.let { cell ->
        WeekCellDialog(
            cell,
            { selectedCell.value = null },
            { id, date -> selectedCell.value = null; onOpenSession(id, date ?: cell.date) },
            { id, dayId -> selectedCell.value = null; bookings.openCard(id, dayId) },
        )
    }
}

/** Строки состава: у каждой записи свои действия, которые кладут запись в состояние диалога. */
private fun rosterRows(
    scope: LazyListScope,
    canceled: Boolean,
    model: SessionsViewModel,
    commentFor: MutableState<RosterEntry?>,
    skillFor: MutableState<RosterEntry?>,
    unmarking: MutableState<RosterEntry?>,
    cameAnyway: MutableState<RosterEntry?>,
    rows: List<RosterEntry>,
) {
    // Each row's callbacks store this entry in the matching holder, and the dialogs in
    // SessionRoster then open for it.
    scope.items(rows, key = { it.bookingId }) { entry ->
        RosterRow(
            entry,
            canceled,
            model,
            onComment = { commentFor.value = entry },
            onSkill = { skillFor.value = entry },
            onUnmark = { unmarking.value = entry },
            onCameAnyway = { cameAnyway.value = entry },
        )
    }
}

/** Пустой состав. */
@Composable
private fun EmptyRosterNote() {
    // Shown only when the roster has no entries at all.
    Text(
        text = "Записанных нет: состав соберётся ночью — тренировки на завтра создаются из " +
            "расписания, а в новую группу детей ещё не записали.",
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 24.dp),
        color = Neutral700,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp,
    )
}

/** Отступ под составом. */
@Composable
private fun RosterFooter() {
    // Leaves 24 dp of space under the last row.
    Spacer(Modifier.height(24.dp))
}

/** Тренировка началась; время, которое не разобрать, считается ещё не наступившим. */
private fun hasStarted(s: Session): Boolean = runCatching {
    // A start time that cannot be parsed gives false, i.e. the session counts as not started.
    Clock.System.now() >= Instant.parse(s.startsAt)
}.getOrDefault(false)

/** Кнопки действий над тренировкой в шапке состава. */
@Composable
private fun FlowRowScope.sessionRosterFlowContent(
    cancelled: Boolean,
    upcoming: Boolean,
    model: SessionsViewModel,
    announceOpen: MutableState<Boolean>,
    transferOpen: MutableState<Boolean>,
    cancelOpen: MutableState<Boolean>,
) {
    // Passes the FlowRow receiver on as rowScope.
    sessionRosterActions(
        cancelled, upcoming, model,
        announceOpen,
        transferOpen,
        cancelOpen,
        this,
    )
}

/**
 * These setters only assign open or closed to the holder.
 */
private fun setAnnounceOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun setTransferOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

private fun setCancelOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }

/**
 * These readers only return the holder's current text.
 */
private fun selectedDay(state: MutableState<String>): String = state.value

private fun reason(state: MutableState<String>): String = state.value

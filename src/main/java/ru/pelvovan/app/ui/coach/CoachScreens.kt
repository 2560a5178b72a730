/*
 * Builds a coach's two main screens in Compose, the inbox for today and the schedule, both driven
 * by the state that `CoachViewModel` exposes. `CoachTodayScreen` first checks, in a fixed order,
 * whether a full-screen sub-view should replace the list: the notification feed, chat, journal or
 * session details. Otherwise it turns the state into a list of `CoachDeed` rows with `coachDeeds`
 * and lays them out through `buildSessionList`. `CoachGroupsScreen` hosts `CoachScheduleBody`
 * inside `LaneBookingHost`, which shows either one chosen day or the upcoming sessions, calendar
 * events and lane bookings grouped into `ScheduleDayRows`, drawn by `coachScheduleItems` and
 * `ScheduleDay`. Confirmation dialogs live in local `MutableState` values that buttons set and
 * clear, while every real change is a call on `CoachViewModel` or `LaneBookingsViewModel`. Dates
 * are matched by the first ten characters of their strings.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.PoolCard
import ru.pelvovan.app.core.design.PoolCardLine
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.weekdayOf
import ru.pelvovan.app.core.design.weekdayShort
import ru.pelvovan.app.data.remote.RosterEntry
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.data.remote.SessionDetails
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.CoachWarning
import ru.pelvovan.app.data.remote.Substitution
import ru.pelvovan.app.ui.common.NotificationsFeedScreen
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.savedWhen
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.ui.admin.laneWord
import ru.pelvovan.app.ui.common.LaneBookingHost
import ru.pelvovan.app.ui.common.LaneBookingsViewModel
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.text.font.FontWeight
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDay
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_calendar
import ru.pelvovan.app.resources.ic_plus
import androidx.compose.foundation.lazy.LazyItemScope
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import ru.pelvovan.app.core.design.dayNumber
import ru.pelvovan.app.core.design.Divider
import ru.pelvovan.app.data.remote.CalendarEvent
import ru.pelvovan.app.data.remote.LaneDayBooking
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.ui.common.LaneTag
import ru.pelvovan.app.ui.common.lanesWords
import androidx.compose.ui.text.font.FontStyle
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700

const val COACH_SCHEDULE_TITLE = "Моё расписание"

/** Краткий заголовок колонки дня: «сегодня» / «вчера» / «завтра» или день недели с датой. */
fun coachDayTitle(date: String, startsAt: String): String {
    // Only the first ten characters are compared, so a value with a time part after the date can
    // still equal the plain day strings from `today()` and `shiftDays`.
    val d = date.take(10)
    val today = today()
    // Branches are tried from top to bottom: today, then the day before, then the day after. Any
    // other date gets its short weekday plus `formatDate(startsAt)`, which is why both arguments
    // are needed.
    return when (d) {
        today -> "сегодня"
        shiftDays(today, -1) -> "вчера"
        shiftDays(today, 1) -> "завтра"
        else -> "${weekdayShort(weekdayOf(date))}, ${formatDate(startsAt)}"
    }
}

/**
 * One shape object is shared so that `clip` and `border` in `coachCard` use the same corners.
 */
private val cardShape = RoundedCornerShape(PoolCorner)

/** ISO-instant «ещё не наступил». Битые данные показываем как прошедшие. */
fun isAhead(moment: String?): Boolean =
    moment?.let { runCatching { Instant.parse(it) > Clock.System.now() }.getOrDefault(false) } ?: false

/** Ещё не завершилось: начало +45 мин ещё не в прошлом. */
fun notFinished(startsAt: String?): Boolean =
    startsAt?.let {
        // If parsing fails, `runCatching` falls back to false, so a malformed or null start counts
        // as finished. Example: a session starting at 10:00 is still unfinished at 10:44 and
        // finished from 10:45 on.
        runCatching { Instant.parse(it) + 45.minutes > Clock.System.now() }.getOrDefault(false)
    } ?: false

/** Пересчитать счётчики сессии в обзоре тренера по её деталям. */
fun CoachState.withCountsFrom(details: SessionDetails): CoachState {
    // Canceled roster rows are dropped first, so both counters below cover only the remaining
    // entries.
    val roster = details.roster.filter { it.status != "canceled" }
    val attended =
        roster.count { it.status == "attended" || it.status == "late" || it.status == "missed" }
    // The patch replaces only the session whose id matches the details and leaves every other
    // element as it is. It runs on all three lists because the same session can sit in the
    // overview, the upcoming list and the day list at once.
    fun List<Session>.patched() = map { s ->
        if (s.id == details.session.id) {
            // Example: a roster of attended, attended, late, canceled and one other status gives
            // booked = 4 (the canceled row is gone) and marked = 3. "missed" also counts as
            // marked, because it is a filled-in mark.
            s.copy(booked = roster.size, marked = attended)
        } else {
            s
        }
    }
    // Only the three session lists change in the copied state; all other fields are carried over
    // unchanged.
    return copy(
        sessions = sessions.patched(),
        upcoming = upcoming.patched(),
        daySessions = daySessions.patched(),
    )
}

/**
 * Searches `sessions`, then `upcoming`, then `daySessions` in one combined list and returns the
 * first match. A null id returns null without searching.
 */
fun CoachState.sessionById(id: String?): Session? =
    if (id == null) null else (sessions + upcoming + daySessions).find { it.id == id }

/** Оформление карточки тренера: отступы, скруглённый фон и рамка. */
fun Modifier.coachCard(): Modifier =
    fillMaxWidth()
        .padding(horizontal = PoolScreenPadding, vertical = 5.dp)
        .clip(cardShape)
        .background(PoolCard)
        .border(1.dp, PoolCardLine, cardShape)

/**
 * Entry point of the inbox tab. Each early `return` below stops the rest of the composable, so the
 * order of the checks decides which view wins when several are active.
 */
@Composable
fun CoachTodayScreen(viewModel: CoachViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These two flags use `rememberSaveable` so that an open feed or chat survives recreation. The
    // dialog flags further down use plain `remember` and start closed again.
    val notificationsOpen = rememberSaveable { mutableStateOf(false) }
    val chatOpen = rememberSaveable { mutableStateOf(false) }

    if (notificationsOpen.value) {
        // Closing the feed goes through `closeInboxSheet`, which also reloads the inbox.
        NotificationsFeedScreen(onBack = { closeInboxSheet(viewModel, notificationsOpen) })
        return
    }
    if (chatOpen.value) {
        // The chat always opens on the parents part. Its back action closes it and reloads the
        // inbox, just as the feed does.
        CoachChatScreen(viewModel, onBack = { closeInboxDialog(viewModel, chatOpen) }, initialPart = CoachChatPart.Parents)
        return
    }
    // Открытый журнал группы или карточка тренировки показываются вместо списка дня.
    if (state.subScreenTab == "inbox") {
        // The journal is shown here only when it was opened from the inbox. A journal opened from
        // the schedule sets a different `journalTab` and is left to `CoachScheduleBody`.
        if (state.journalTab == "inbox") {
            state.journalGroupId?.let { gid -> CoachJournalScreen(viewModel, gid); return }
        }
        // The journal is checked before the details, so when both are set the journal is shown.
        state.details?.let { SessionDetailsScreen(it, viewModel); return }
    }
    // The full-screen spinner appears only on a first load with nothing to show. Once any sessions
    // or substitutions exist, reloading is shown by the spinner of `PoolRefreshBox` over the old
    // list instead.
    if (state.loading && state.sessions.isEmpty() && state.substitutions.isEmpty()) { Loading(); return }
    // Today's sessions are chosen by comparing the date prefix with `today()`. They feed both the
    // header totals and the "Сегодня" section.
    val todaySessions = state.sessions.filter { it.date.take(10) == today() }
    // Each of these three values drives one dialog: the bulk warning delete, the substitution
    // being declined, and the single warning to delete. A null or false value means the dialog is
    // closed.
    val deleteMessages = remember { mutableStateOf(false) }
    val decline = remember { mutableStateOf<Substitution?>(null) }
    val deleteWarning = remember { mutableStateOf<CoachWarning?>(null) }
    // The lambdas passed in only set local dialog state or open the chat, so actions that need
    // confirmation never reach the model directly from a deed row.
    val deeds = coachDeeds(
        state,
        viewModel,
        { decline.value = it },
        { deleteWarning.value = it },
        { chatOpen.value = true },
    )
    if (deleteMessages.value) {
        // `rememberUpdatedState` gives the buttons a `State` that always holds the latest
        // `CoachState`. The delete click therefore removes the warnings present at click time, not
        // those present when the dialog first opened.
        PoolDialog(
            title = "Удалить сообщения?",
            onDismiss = { deleteMessages.value = false },
            actions = { DeleteWarningsButtons(viewModel, rememberUpdatedState(state), deleteMessages) },
        ) {
            // The count in the text is the full size of `state.warnings`, which is what the delete
            // button sends to the model.
            Text(
                text = "Уберутся сообщения родителей: ${state.warnings.size}. " +
                    "Тренировки и передачи останутся.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    // The dialog shows while a substitution is stored. Submitting declines it through the model
    // and clears the stored value, which closes the dialog.
    decline.value?.let { sub ->
        DeclineSubstitutionDialog(
            sub = sub,
            state = state,
            onSubmit = { removeDeclinedSubstitution(viewModel, sub, decline) },
            onDismiss = { decline.value = null },
        )
    }
    // Quotes the warning's own text so the coach can see which message will go.
    deleteWarning.value?.let { warning ->
        PoolDialog(
            title = "Удалить сообщение?",
            onDismiss = { deleteWarning.value = null },
            actions = { DeleteWarningButtons(viewModel, warning, deleteWarning) },
        ) {
            Text(
                text = "«${warning.text}». Пропадёт из «Входящих» и из ленты уведомлений — вернуть его нельзя. " +
                    "Тренировка и отметки не изменятся.",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
    // Pulling to refresh calls `loadInbox`, and the spinner follows `state.loading`.
    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::loadInbox) {
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // The `LazyColumn` receiver is passed on as `this`, so `buildSessionList` adds its
            // items straight into this list.
            buildSessionList(deeds, todaySessions, notificationsOpen, state, deleteMessages, this)
        }
    }
}

// Confirmation row for removing every warning of the current coach state.
@Composable
private fun DeleteWarningsButtons(
    model: CoachViewModel,
    state: State<CoachState>,
    deleteRequested: MutableState<Boolean>,
) {
    // Cancel only closes the dialog and sends nothing to the model.
    PoolButton(
        text = "Отмена",
        onClick = { writePending(deleteRequested, false) },
        variant = PoolButtonVariant.Secondary,
    )
    // The warnings are read through the `State` at the moment of the click, then the dialog is
    // closed. The model call comes first, so the request goes out even though the dialog
    // disappears.
    PoolButton(
        text = "Удалить",
        onClick = {
            model.removeWarnings(readCoachState(state).warnings)
            writePending(deleteRequested, false)
        },
        destructive = true,
    )
}

/**
 * Declines by id and then clears the dialog target right after the call returns. It does not wait
 * for any result from the model.
 */
private fun removeDeclinedSubstitution(
    model: CoachViewModel,
    substitution: Substitution,
    requested: MutableState<Substitution?>,
) {
    model.declineSubstitution(substitution.id)
    writeSubstitution(requested, null)
}

// Confirmation row for removing a single warning.
@Composable
private fun DeleteWarningButtons(
    model: CoachViewModel,
    warning: CoachWarning,
    requested: MutableState<CoachWarning?>,
) {
    // Cancel clears the stored warning, which is the only thing that keeps this dialog on screen.
    PoolButton(
        text = "Отмена",
        onClick = { writeWarning(requested, null) },
        variant = PoolButtonVariant.Secondary,
    )
    // Deletes through the same bulk call with a one-element list, then clears the stored warning.
    PoolButton(
        text = "Удалить",
        onClick = {
            model.removeWarnings(listOf(warning))
            writeWarning(requested, null)
        },
        destructive = true,
    )
}

/**
 * Each of these small accessors reads or writes `value` on the `MutableState` it receives and does
 * nothing else.
 */
private fun readDialogOpen(state: MutableState<Boolean>) = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readSheetOpen(state: MutableState<Boolean>) = state.value

private fun writeSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * Both close helpers first hide their screen and then call `loadInbox`, so coming back from the
 * feed or the chat starts a fresh inbox load.
 */
private fun closeInboxSheet(model: CoachViewModel, visible: MutableState<Boolean>) {
    writeSheetOpen(visible, false)
    model.loadInbox()
}

private fun closeInboxDialog(model: CoachViewModel, visible: MutableState<Boolean>) {
    writeDialogOpen(visible, false)
    model.loadInbox()
}

private fun readPending(state: MutableState<Boolean>) = state.value

private fun writePending(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

private fun readSubstitution(state: MutableState<Substitution?>): Substitution? = state.value

private fun readWarning(state: MutableState<CoachWarning?>): CoachWarning? = state.value

// ============================================================ Собрать ленту

/**
 * Что не доведено до конца или ждёт ответа тренера: неотмеченные тренировки,
 * просьбы о подмене, вопросы родителей и предупреждения о пропусках.
 */
@Composable
private fun coachDeeds(
    state: CoachState,
    model: CoachViewModel,
    onDeclineSub: (Substitution) -> Unit,
    onRemoveWarning: (CoachWarning) -> Unit,
    onOpenChats: () -> Unit,
): List<CoachDeed> {
    // The order of the blocks below is the order shown on screen: unmarked sessions first, then
    // requests to substitute, then one row for waiting chats, then parent warnings.
    val deeds = ArrayList<CoachDeed>()

    // `still` is the number of people left to mark. Example: booked 8 and marked 3 gives 5; booked
    // 8 and marked 0 gives 8. A session with no marks gets `Crit` and a primary button, while a
    // partly marked one gets `Wait` and a secondary button.
    state.unmarkedSessions.forEach { session ->
        val still = if (session.marked > 0) session.booked - session.marked else session.booked
        // Today's sessions show only the time. Any other day is prefixed with its title, for
        // example "вчера, 18:00".
        val stamp = coachDayTitle(session.date, session.startsAt).let { day ->
            if (day == "сегодня") formatTime(session.startsAt) else "$day, ${formatTime(session.startsAt)}"
        }
        // The parts are joined with " · ". If none apply, the string is blank, `takeIf` turns it
        // into null, and `DeedRow` then draws no subtitle. A missing `span` counts as 1 lane.
        val subtitle = buildList {
            session.lane?.let { add(laneWord(it, session.span ?: 1)) }
            if (session.warned > 0) add("предупредили о пропуске: ${session.warned}")
            if (session.marked > 0) add("отмечено ${session.marked} из ${session.booked}")
        }.joinToString(" · ").takeIf { it.isNotBlank() }

        // The deed button opens the session with the "inbox" tab, and `CoachTodayScreen` checks
        // that same tab value before it shows the details.
        deeds += CoachDeed(
            status = if (session.marked > 0) RowStatus.Wait else RowStatus.Crit,
            title = "$stamp · ${session.groupName}: отметить ${plural(still, "человека", "человека", "человек")}",
            subtitle = subtitle,
            note = null,
            actions = {
                PoolButton(
                    "Открыть ведомость",
                    { model.openSession(session.id, "inbox") },
                    variant = if (session.marked > 0) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
                    compact = true,
                )
            },
        )
    }

    // Each pending request gets one row. Accepting calls the model at once, while declining only
    // hands the substitution to the dialog callback. A note is quoted only when it is not blank.
    state.myPendingSubstitutions.forEach { sub ->
        deeds += CoachDeed(
            status = RowStatus.Wait,
            title = "${sub.fromCoach} просит подменить",
            subtitle = substitutionWhen(state, sub),
            note = sub.note?.takeIf { it.isNotBlank() }?.let { "«$it»" },
            actions = {
                PoolButton("Принять", { model.acceptSubstitution(sub.id) }, compact = true)
                PoolButton("Отказаться", { onDeclineSub(sub) }, variant = PoolButtonVariant.Ghost, compact = true)
            },
        )
    }

    // All waiting chats become a single summary row with a count, not one row per chat.
    if (state.chatsWaiting > 0) {
        deeds += CoachDeed(
            status = RowStatus.Wait,
            title = "${plural(state.chatsWaiting, "вопрос", "вопроса", "вопросов")} от родителей",
            subtitle = "Ответ уходит прямо родителю. Деньги и справки можно передать администратору.",
            note = null,
            actions = { PoolButton("Открыть чаты", onOpenChats, compact = true) },
        )
    }

    // One row per warning. The `late` flag chooses which of the two hints is shown, and deleting
    // goes through the confirmation callback.
    state.warnings.forEach { warn ->
        deeds += CoachDeed(
            status = RowStatus.Info,
            title = warn.text,
            subtitle = if (warn.late) "Когда придёт — отметьте «Был»." else "Ждать не нужно — в ведомости уже стоит «Не был».",
            note = null,
            actions = {
                PoolButton(
                    "Удалить",
                    { onRemoveWarning(warn) },
                    variant = PoolButtonVariant.Ghost,
                    destructive = true,
                    compact = true,
                )
            },
        )
    }

    return deeds
}

/** «когда» подмены, которую тренера просят взять: конкретная тренировка или период. */
fun substitutionWhen(state: CoachState, sub: Substitution): String {
    // When the session is loaded in any of the three lists, the text names it exactly. Example:
    // "Завтра, 18:00 · " plus the group name, with the first letter of the day title made
    // uppercase.
    state.sessionById(sub.sessionId)?.let { session ->
        val day = coachDayTitle(session.date, session.startsAt)
            .replaceFirstChar { it.uppercase() }
        return "$day, ${formatTime(session.startsAt)} · ${session.groupName}"
    }
    // The request points at a single session that is not loaded here, so only a generic label can
    // be given.
    if (sub.sessionId != null) return "одна тренировка"
    // `listOfNotNull` drops a missing end, so the dated range is used only when both `fromDate`
    // and `toDate` are present. Example: both dates set and `sessions` = 6 gives "с X по Y ·
    // тренировок: 6"; with one end missing the generic phrase is used instead.
    val period = listOfNotNull(sub.fromDate, sub.toDate).map { formatDate(it) }
    val range = if (period.size == 2) "с ${period[0]} по ${period[1]}" else "тренировки за период"
    val count = if (sub.sessions > 0) " · тренировок: ${sub.sessions}" else ""
    return range + count
}

// ============================================================ Свои группы

/** Расписание своих групп внутри хоста бронирования дорожек. */
@Composable
fun CoachGroupsScreen(
    viewModel: CoachViewModel,
    bookings: LaneBookingsViewModel,
    onBack: (() -> Unit)? = null,
) {
    // The schedule body is composed as the content of `LaneBookingHost`, and `bookings` is shared
    // with the body so that its buttons and rows talk to the same model.
    LaneBookingHost(bookings) {
        CoachScheduleBody(viewModel, bookings, onBack)
    }
}

/**
 * Checks run in order: a journal opened from the schedule, then the coach's groups, then session
 * details opened from the schedule. Note that `myGroupsOpen` is checked on every tab, not only the
 * schedule tab.
 */
@Composable
private fun CoachScheduleBody(
    model: CoachViewModel,
    bookingsModel: LaneBookingsViewModel,
    onBack: (() -> Unit)?,
) {
    // The `State` object is kept as well as its delegated value, so the list builder can read the
    // current state through it instead of a captured snapshot.
    val coachState = model.state.collectAsStateWithLifecycle()
    val state by coachState
    val bookingsState by bookingsModel.state.collectAsStateWithLifecycle()

    val onScheduleTab = state.subScreenTab == "schedule"
    // Nested screens replace the schedule while they are open.
    if (onScheduleTab && state.journalTab == "schedule") {
        state.journalGroupId?.let {
            CoachJournalScreen(model, it)
            return
        }
    }
    if (state.myGroupsOpen) {
        CoachMyGroupsScreen(model)
        return
    }
    if (onScheduleTab) {
        state.details?.let {
            SessionDetailsScreen(it, model)
            return
        }
    }

    // This effect sits after the early returns. It therefore leaves the composition while a nested
    // screen is shown, and runs again, reloading upcoming sessions, groups and substitutions,
    // whenever the schedule becomes visible once more.
    LaunchedEffect(Unit) { model.loadUpcoming(); model.loadGroups(); model.loadSubstitutions() }
    // When the lane bookings change while this screen is visible, re-fetch the current
    // schedule view. The revision seen on mount is remembered so mounting doesn't refetch.
    var lastBookingsRevision by remember { mutableStateOf(bookingsState.revision) }
    // Example: the screen mounts at revision 3, the effect runs with 3, finds it equal and stops.
    // When a booking change raises the revision to 4, the current view is reloaded and 4 is
    // remembered. Because this `remember` is also after the early returns, coming back from a
    // nested screen starts again from the revision current at that time.
    LaunchedEffect(bookingsState.revision) {
        if (bookingsState.revision == lastBookingsRevision) return@LaunchedEffect
        lastBookingsRevision = bookingsState.revision
        // A drilled-in day reloads only that day; otherwise the two-week upcoming list is
        // reloaded.
        state.scheduleDay?.let { model.openScheduleDay(it) } ?: model.loadUpcoming()
    }
    // Substitution offer being declined; the confirmation dialog shows while it is set.
    val declining = remember { mutableStateOf<Substitution?>(null) }
    // Same decline flow as on the inbox screen. The list builder sets `declining`, and this dialog
    // clears it on submit or dismiss.
    declining.value?.let { sub ->
        DeclineSubstitutionDialog(
            sub = sub,
            state = state,
            onSubmit = { removeDeclinedSubstitution(model, sub, declining) },
            onDismiss = { declining.value = null },
        )
    }
    // Rows per day: a single day group when drilled into one day, otherwise the upcoming
    // sessions, calendar events and lane bookings grouped by date.
    val scheduleDay = state.scheduleDay
    // A chosen day always yields exactly one group, even when it is empty, so the empty or error
    // card can be decided for that day. Sessions are sorted by their raw `startsAt` strings.
    val data: List<ScheduleDayRows> = if (scheduleDay != null) {
        listOf(
            ScheduleDayRows(
                date = scheduleDay,
                sessions = state.daySessions.sortedBy { it.startsAt },
                events = state.dayCalendar,
                lanes = state.dayLanes,
            ),
        )
    } else {
        // Sort sessions within each day, then order days chronologically.
        val sByDay = state.upcoming.groupBy { it.date.take(10) }
        // Each source is grouped by its date prefix. The keys are then merged, so a day with only
        // a calendar event or a booking still gets its own group, and the date strings sort the
        // days.
        val cByDay = state.upcomingCalendar.groupBy { it.date.take(10) }
        val lByDay = state.upcomingLanes.groupBy { it.date.take(10) }
        (sByDay.keys + cByDay.keys + lByDay.keys)
            .sorted()
            .map { date ->
                ScheduleDayRows(
                    date = date,
                    sessions = sByDay[date].orEmpty().sortedBy { it.startsAt },
                    events = cByDay[date].orEmpty(),
                    lanes = lByDay[date].orEmpty(),
                )
            }
    }

    // Which list we reload on refresh and whose progress we spin.
    val refreshing = if (scheduleDay != null) state.refreshingDay else state.refreshingUpcoming
    // Refresh reloads whichever view is shown and also reloads the groups.
    val onRefresh: () -> Unit = {
        if (scheduleDay != null) model.openScheduleDay(scheduleDay) else model.loadUpcoming()
        model.loadGroups()
    }

    // The earliest session that is neither cancelled nor finished is highlighted as next.
    val nextId = data.flatMap { it.sessions }
        .filter { it.status != "canceled" && notFinished(it.startsAt) }
        .minByOrNull { it.startsAt }
        ?.id

    // `refreshing` drives the pull spinner and also holds back the empty card while loading.
    PoolRefreshBox(refreshing, onRefresh) {
        LazyColumn(Modifier.fillMaxWidth()) {
            // The `State` is passed instead of its value so the builder can read pending
            // substitutions from the current state.
            coachScheduleItems(data, refreshing, scheduleDay, onBack, model, bookingsModel, coachState, declining, nextId)
        }
    }
}

private fun readInt(state: MutableState<Int>): Int {
    return state.value
}

private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun storedSubstitution(state: MutableState<Substitution?>): Substitution? {
    return state.value
}

/**
 * The decline goes to the model first; only then does writeSubstitution get the same state
 * with null.
 */
private fun declineAndClear(
    model: CoachViewModel,
    substitution: Substitution,
    state: MutableState<Substitution?>,
) {
    // Sends the decline by id; the clear happens after this call returns.
    model.declineSubstitution(substitution.id)
    writeSubstitution(state, null)
}

/**
 * Adds the schedule's lazy items in order: the header, the block of substitution offers if any, an
 * empty or error card when nothing is visible, then one item per non-empty day. This is a
 * list-building function, not a composable; only the item lambdas compose.
 */
@OptIn(ExperimentalLayoutApi::class)
private fun LazyListScope.coachScheduleItems(
    days: List<ScheduleDayRows>,
    refreshing: Boolean,
    selectedDay: String?,
    onBack: (() -> Unit)?,
    model: CoachViewModel,
    laneBookings: LaneBookingsViewModel,
    state: State<CoachState>,
    declineTarget: MutableState<Substitution?>,
    nextId: String?,
) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // There is a subtitle only in day mode: the formatted day with its first letter in
            // uppercase.
            val subtitle = selectedDay?.let { formatDay(it).replaceFirstChar { c -> c.uppercase() } }
            ScreenHeader("Моё расписание", subtitle, onBack)
            // In day mode the header holds a day stepper and a booking button for that day. In the
            // two-week mode, both buttons start from today.
            if (selectedDay != null) {
                ScheduleDayPicker(selectedDay, model)
                PoolButton(
                    text = "Забронировать дорожку",
                    onClick = { laneBookings.ask(selectedDay) },
                    variant = PoolButtonVariant.Secondary,
                    fullWidth = true,
                    icon = Res.drawable.ic_plus,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            } else {
                Text(
                    "Две недели вперёд. Нажмите на тренировку — откроется ведомость.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                FlowRow(
                    modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // "Другой день" switches to day mode by opening today, where the stepper can
                    // then move to any date.
                    PoolButton(
                        text = "Другой день",
                        onClick = { model.openScheduleDay(today()) },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = true,
                        icon = Res.drawable.ic_calendar,
                    )
                    PoolButton(
                        text = "Забронировать дорожку",
                        onClick = { laneBookings.ask(today()) },
                        variant = PoolButtonVariant.Secondary,
                        fullWidth = true,
                        icon = Res.drawable.ic_plus,
                    )
                }
            }
        }
    }
    // The pending offers are read once while the list is being built. The item content below reads
    // the state again when it formats each offer.
    val pending = readCoachState(state).myPendingSubstitutions
    if (pending.isNotEmpty()) {
        // The fixed key keeps the offers block as the same lazy item across rebuilds.
        item("sub-offers") {
            Column(Modifier.fillMaxWidth().poolBlock()) {
                // The heading is singular for exactly one offer and plural otherwise.
                Text(
                    if (pending.size == 1) "Вам передают тренировку" else "Вам передают тренировки",
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                )
                Text(
                    "Примите — и тренировка встанет в расписание вместе с группой и ведомостью. До ответа её ведёт прежний тренер.",
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                for (substitution in pending) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "${substitution.fromCoach} · ${substitutionWhen(readCoachState(state), substitution)}",
                        color = Ink,
                        fontSize = 14.5.sp,
                        lineHeight = 19.sp,
                    )
                    substitution.note?.takeIf { it.isNotBlank() }?.let { note ->
                        Text(
                            "«$note»",
                            color = Neutral700,
                            fontSize = 13.5.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // A clash line, in magenta, is added only when the server gave a non-blank
                    // clash text.
                    substitution.clash?.takeIf { it.isNotBlank() }?.let { clash ->
                        Text(
                            "В это время у вас своя тренировка: $clash",
                            color = Magenta700,
                            fontSize = 13.sp,
                            lineHeight = 17.sp,
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Accept calls the model directly. Decline only stores the substitution in
                        // `declineTarget`, which opens the confirmation dialog in
                        // `CoachScheduleBody`.
                        PoolButton(
                            text = "Принять",
                            onClick = { acceptSubstitutionAction(model, substitution) },
                            modifier = Modifier.weight(1f),
                        )
                        PoolButton(
                            text = "Отказаться",
                            onClick = { selectSubstitutionAction(declineTarget, substitution) },
                            variant = PoolButtonVariant.Ghost,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
    // Empty-state card only when every day is empty and nothing is loading.
    if (days.all { it.empty } && !refreshing) {
        // `all` is true for an empty list, so having no day groups at all also leads here. In day
        // mode there is always one group, so this shows that day's empty or error card.
        item {
            coachScheduleItem(selectedDay, model, state)
        }
    }
    // Empty day groups are dropped, so days with nothing to show get no item.
    val visibleDays = days.filter { !it.empty }
    // The items have no key and the index is ignored; each visible day goes to
    // `coachScheduleBodyItemContent`.
    itemsIndexed(visibleDays) { _, day ->
        coachScheduleBodyItemContent(visibleDays, model, nextId, laneBookings, this, day)
    }
}

private fun acceptSubstitutionAction(viewModel: CoachViewModel, substitution: Substitution) {
    viewModel.acceptSubstitution(substitution.id)
}

private fun selectSubstitutionAction(selectedSubstitution: MutableState<Substitution?>, substitution: Substitution) {
    selectedSubstitution.value = substitution
}

/**
 * Hands the model's day functions to the stepper as references and adds a button that leaves day
 * mode.
 */
@Composable
private fun ScheduleDayPicker(
    day: String,
    viewModel: CoachViewModel,
) {
    val openDay = viewModel::openScheduleDay
    val shiftDay = viewModel::shiftScheduleDay
    val closeDay = viewModel::closeScheduleDay
    // `onDay` opens a date picked directly and `onShift` moves by steps; both functions live in
    // the model.
    DayStepper(
        day = day,
        onDay = openDay,
        onShift = shiftDay,
        hint = "Любой день, в том числе прошедший — чтобы дотметить ведомость",
    )
    // Закрывает выбранный день и возвращает к расписанию на две недели.
    PoolButton(
        text = "Две недели вперёд",
        onClick = closeDay,
        variant = PoolButtonVariant.Ghost,
        fullWidth = true,
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
    )
}

/**
 * Chooses one card for an empty schedule. The order matters: a failed load of an open day is
 * checked before the plain empty-day case, and the last branch covers the two-week list.
 */
@Composable
private fun LazyItemScope.coachScheduleItem(
    openDay: String?,
    viewModel: CoachViewModel,
    state: State<CoachState>,
) {
    when {
        // Открытый день не загрузился: предлагаем повторить.
        openDay != null && state.value.dayFailed -> {
            // Keyed on the model and the day, so the retry lambda is rebuilt when the open day
            // changes and always reloads that day.
            val onRetry = remember(viewModel, openDay) { { viewModel.openScheduleDay(openDay) } }
            ErrorState(
                title = "Расписание не загрузилось",
                text = "Проверьте интернет и попробуйте ещё раз.",
                onRetry = onRetry,
            )
        }
        // Открыт конкретный день, но занятий в нём нет.
        openDay != null -> EmptyState(
            title = "В этот день тренировок нет",
            text = "Выберите соседний день или вернитесь к двум неделям.",
        )
        // Обычный список «что впереди»: занятий нет.
        else -> EmptyState(
            title = "Тренировок впереди нет",
            text = "Расписание группы заводит администратор — загляните сюда позже.",
        )
    }
}

// Lays out the date column and a time-sorted list of sessions, calendar events
// and lane bookings for one day.
@Composable
internal fun ScheduleDay(
    day: ScheduleDayRows,
    viewModel: CoachViewModel,
    nearestId: String?,
    onOpenBooking: (LaneDayBooking) -> Unit,
) {
    // Draws a date column on the left and a merged, time-ordered list of the day's sessions,
    // calendar events and lane bookings on the right.
    val date = day.date
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalAlignment = Alignment.Top,
    ) {
        // The date column has a fixed width, so the item columns of different days line up.
        Column(modifier = Modifier.width(44.dp)) {
            Text(
                weekdayShort(weekdayOf(date)).uppercase(),
                color = Neutral700,
                fontSize = 11.sp,
                letterSpacing = 0.9.sp,
                lineHeight = 14.sp,
            )
            Text(dayNumber(date), style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each item is paired with a sort string. Sessions and lane bookings use their
            // `startsAt`.
            val sessionItems = day.sessions.map { it.startsAt to it }
            // All-day events sort before everything else
            val eventItems = day.events.map {
                (if (it.allDay) "" else it.startsAt) to it
            }
            val laneItems = day.lanes.map { it.startsAt to it }
            // An empty string sorts before any text, so all-day events come first. `sortedBy` is
            // stable, so items with equal keys keep the order sessions, then events, then
            // bookings.
            val items = (sessionItems + eventItems + laneItems)
                .sortedBy { it.first }
                .map { it.second }
            items.forEachIndexed { index, item ->
                if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Divider))
                // Items are dispatched by type. Only the session whose id equals `nearestId` is
                // drawn as the highlighted one.
                when (item) {
                    is Session -> ScheduleSession(item, viewModel, item.id == nearestId)
                    is CalendarEvent -> ScheduleCalendarEvent(item)
                    is LaneDayBooking -> {
                        // The per-booking callback is remembered by callback and booking, so the
                        // same lambda is kept across recompositions.
                        val onOpen = remember(onOpenBooking, item) { { onOpenBooking(item) } }
                        ScheduleLaneBooking(item, onOpen)
                    }
                }
            }
        }
    }
}

// Draws a tappable row that shows a lane booking's time span, title, lanes,
// groups, kids, guests and a caret.
@Composable
private fun ScheduleLaneBooking(booking: LaneDayBooking, onOpen: () -> Unit) {
    // The whole row is clickable and calls `onOpen`, which in this file opens the booking card.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = Ink,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        ) { append("${booking.startTime}–${booking.endTime}") }
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ${booking.title}") }
                    },
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                LaneTag("бронь")
            }
            // Each optional part becomes null when it has no content: no groups, zero kids, or
            // blank guests. `filterNotNull` then drops it, so only the lanes text is certain to
            // appear.
            val partGroups = booking.groups.takeIf { it.isNotEmpty() }?.joinToString(", ")
            val partKids = booking.kids.takeIf { it > 0 }?.let { plural(it, "ребёнок", "ребёнка", "детей") }
            val partGuests = booking.guests?.takeIf { it.isNotBlank() }
            Text(
                listOf(lanesWords(booking.lanes), partGroups, partKids, partGuests)
                    .filterNotNull().joinToString(" · "),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            painterResource(Res.drawable.ic_caret_right),
            null,
            Modifier
                .padding(start = 8.dp, top = 2.dp)
                .size(20.dp),
            tint = Neutral600,
        )
    }
}

// Draws one scheduled calendar event: its time span, its title and the calendar it comes from.
@Composable
private fun ScheduleCalendarEvent(event: CalendarEvent) {
    // An all-day event shows "Весь день" in place of a time span. A blank or missing title falls
    // back to "Занято", and a blank calendar name to a generic label.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = Ink)) {
                    append(if (event.allDay) "Весь день" else "${formatTime(event.startsAt)}–${formatTime(event.endsAt)}")
                }
                withStyle(SpanStyle(color = Neutral700)) {
                    append(" · ${event.title?.takeIf { it.isNotBlank() } ?: "Занято"}")
                }
            },
            fontSize = 16.sp,
            lineHeight = 21.sp,
        )
        Text(
            "из календаря «${event.calendar.ifBlank { "Другой календарь" }}»",
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            lineHeight = 17.sp,
            color = Neutral700,
        )
    }
}

// Schedule row for one session; [hero] marks and enlarges the nearest session.
@Composable
private fun ScheduleSession(
    session: Session,
    model: CoachViewModel,
    hero: Boolean = false,
) {
    // Tapping opens the session with the "schedule" tab, which is the value `CoachScheduleBody`
    // checks before it shows the details.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { model.openSession(session.id, "schedule") },
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            // The highlighted session gets a tag above it, a larger font and a bold group name.
            if (hero) {
                Tag(
                    "ближайшая тренировка",
                    RowStatus.Wait,
                    Modifier.padding(bottom = 4.dp),
                )
            }
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Ink,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    ) {
                        append(formatTime(session.startsAt))
                    }
                    withStyle(
                        if (hero) {
                            SpanStyle(
                                color = Ink,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            SpanStyle(color = Neutral700)
                        },
                    ) { append(" · ${session.groupName}") }
                    // A canceled session gets a separator and a bold magenta "отменена" after its
                    // group name.
                    if (session.status == "canceled") withStyle(
                        SpanStyle(
                            color = Neutral700,
                        ),
                    ) { append(" · ") }
                    if (session.status == "canceled") {
                        withStyle(
                            SpanStyle(
                                color = Magenta700,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        ) { append("отменена") }
                    }
                },
                fontSize = if (hero) 19.sp else 16.sp,
                lineHeight = if (hero) 24.sp else 21.sp,
            )
            // The second line holds the lane, if any, and a booked/capacity ratio, then optional
            // notes for a substitution, a clash and a fully marked session.
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = Neutral700)) {
                        append(
                            listOfNotNull(
                                session.lane?.let {
                                    laneWord(
                                        it,
                                        session.span ?: 1,
                                    )
                                },
                                "${session.booked}/${session.capacity}",
                            ).joinToString(" · "),
                        )
                    }
                    // Shown only when the coach takes this session instead of someone else, and
                    // only when that text is not blank.
                    session.substitutedFrom?.takeIf { it.isNotBlank() }?.let {
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                        withStyle(
                            SpanStyle(
                                color = Cyan700,
                                fontStyle = FontStyle.Italic,
                            ),
                        ) { append("проведёте вместо $it") }
                    }
                    session.clash?.takeIf { it.isNotBlank() }?.let {
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                        withStyle(
                            SpanStyle(
                                color = Cyan700,
                                fontStyle = FontStyle.Italic,
                            ),
                        ) { append("накладка: $it") }
                    }
                    // Needs at least one booking, so an empty session never shows "отмечено всё".
                    // Example: booked 6 and marked 6 shows it, while booked 0 and marked 0 does
                    // not.
                    if (session.booked > 0 && session.marked >= session.booked) {
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                        withStyle(SpanStyle(color = Ink, fontWeight = FontWeight.SemiBold)) {
                            append(
                                "отмечено всё",
                            )
                        }
                    }
                },
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        Icon(
            painter = painterResource(Res.drawable.ic_caret_right),
            contentDescription = null,
            tint = Neutral600,
            modifier = Modifier
                .padding(top = 2.dp, start = 8.dp)
                .size(20.dp),
        )
    }
}

private fun readCoachState(state: State<CoachState>): CoachState = state.value

private fun writeSubstitution(state: MutableState<Substitution?>, value: Substitution?) {
    state.value = value
}

private fun writeWarning(state: MutableState<CoachWarning?>, value: CoachWarning?) {
    state.value = value
}

/** Отказ от тренировки, которую передаёт другой тренер: он увидит ответ. */
@Composable
private fun DeclineSubstitutionDialog(
    sub: Substitution,
    state: CoachState,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Cancel and the backdrop both call `onDismiss`. Only the destructive button calls `onSubmit`,
    // which in this file declines and then clears the stored request.
    PoolDialog(
        title = "Отказаться?",
        onDismiss = onDismiss,
        actions = {
            PoolButton("Отмена", onDismiss, variant = PoolButtonVariant.Secondary)
            PoolButton("Отказаться", onSubmit, destructive = true)
        },
    ) {
        Text(
            "${sub.fromCoach} просит подменить: ${substitutionWhen(state, sub)}. " +
                "Тренер увидит отказ и передаст тренировку другому.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

/** День расписания; бронь дорожки открывает карточку брони. */
@Composable
private fun coachScheduleBodyItemContent(
    days: List<ScheduleDayRows>,
    model: CoachViewModel,
    nearestId: String?,
    laneBookings: LaneBookingsViewModel,
    scope: LazyItemScope,
    day: ScheduleDayRows,
) {
    // Tapping a lane booking opens its card in the booking model, using both the booking id and
    // the day id.
    ScheduleDay(day, model, nearestId) { booking -> laneBookings.openCard(booking.bookingId, booking.dayId) }
}

/**
 * «Входящие»: шапка с уведомлениями, сегодняшние тренировки и что ждёт тренера ([deeds]).
 */
private fun buildSessionList(
    deeds: List<CoachDeed>,
    todaySessions: List<Session>,
    notificationsOpen: MutableState<Boolean>,
    state: CoachState,
    deleteMessages: MutableState<Boolean>,
    scope: LazyListScope,
) = with(scope) {
    // The header item: the title, today's totals and the buttons for notifications and bulk
    // delete.
    item {
        // Всего на сегодня: тренировки, ожидаемые и предупредившие о пропуске.
        val planned = todaySessions.sumOf { it.booked }
        // Example: two sessions today with booked 6 and 4 and warned 1 and 0 give "ожидается
        // человек: 10 · предупредили о пропуске: 1". With no warnings that part is left out, and
        // with no sessions the line reads "Тренировок нет".
        val warned = todaySessions.sumOf { it.warned }
        val sub = if (todaySessions.isEmpty()) "Тренировок нет" else buildString {
            append(lessons(todaySessions.size)); append(" · ожидается человек: "); append(planned)
            if (warned > 0) { append(" · предупредили о пропуске: "); append(warned) }
        }
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Входящие", "Сегодня · $sub")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PoolButton(
                    "Все уведомления", { notificationsOpen.value = true },
                    variant = PoolButtonVariant.Ghost, compact = true,
                )
                // The bulk delete button appears only when there is at least one warning, matching
                // the count shown in its dialog.
                if (state.warnings.isNotEmpty()) {
                    PoolButton(
                        "Удалить сообщения", { deleteMessages.value = true },
                        variant = PoolButtonVariant.Ghost, destructive = true, compact = true,
                    )
                }
            }
        }
    }
    // Связи нет: смена и составы — на время сохранения.
    state.shiftSavedAt?.let { saved ->
        item {
            // The offline notice is added only while `shiftSavedAt` is set, and the saved time is
            // shown through `savedWhen`.
            Text(
                "Связи нет. Тренировки и составы — на ${savedWhen(saved)}; " +
                    "перестановки после этого времени сюда не дошли. " +
                    "Отмечать можно: отметки сохранятся на телефоне и уйдут сами, когда связь появится.",
                modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                color = Cyan700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
        }
    }
    // Each lost mark message gets its own magenta line inside one item.
    if (state.lostMarks.isNotEmpty()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                state.lostMarks.forEach { Text(it, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp) }
            }
        }
    }
    item(content = ComposableSingletonsCoachScreens.smallSpacer)
    // With no deeds, a single placeholder item takes the place of the deed rows.
    if (deeds.isEmpty()) item(content = ComposableSingletonsCoachScreens.allDoneEmptyState)
    // Deed rows have no key, so they are tracked by position.
    items(deeds.size) { i -> DeedRow(deeds[i]) }
    if (todaySessions.isNotEmpty()) {
        item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { SectionKicker("Сегодня") } }
        // Today's rows are keyed by session id, so each row keeps its identity when the list
        // changes.
        items(todaySessions.size, { todaySessions[it].id }) { i ->
            val s = todaySessions[i]
            // Example: a canceled session gives "18:00 · Group · 5/10 · отменена" in the muted
            // colour. A session with booked 5 and marked 5 ends in " · отмечено всё".
            Text(
                "${formatTime(s.startsAt)} · ${s.groupName} · ${s.booked}/${s.capacity}" +
                    (if (s.status == "canceled") " · отменена" else "") +
                    (if (s.booked > 0 && s.marked >= s.booked) " · отмечено всё" else ""),
                modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 4.dp),
                color = if (s.status == "canceled") Neutral700 else Ink, fontSize = 15.sp, lineHeight = 20.sp,
            )
        }
    }
    item(content = ComposableSingletonsCoachScreens.mediumSpacer)
}

/** Строка ленты дел: заголовок по статусу, подпись, цитата и кнопки. */
@Composable
internal fun DeedRow(deed: CoachDeed) {
    // `Crit` deeds get a magenta title. The subtitle, the italic note and the button row are drawn
    // only when they are non-null.
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Text(
            deed.title,
            color = if (deed.status == RowStatus.Crit) Magenta700 else Ink,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp,
        )
        deed.subtitle?.let { Text(it, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp) }
        deed.note?.let { Text(it, color = Neutral700, fontSize = 13.5.sp, fontStyle = FontStyle.Italic, lineHeight = 18.sp) }
        // The deed's buttons are composed inside a spaced row, so the lambdas in `coachDeeds` only
        // declare the buttons.
        deed.actions?.let { actions ->
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { actions() }
        }
    }
}

/*
 * Shows a coach the children in their groups who stopped coming, and lets the coach report them to
 * the admin. CoachAbsenceScreen loads absence data through the view model once on entry and again
 * on pull-to-refresh. It sorts the flags and lists each one with AbsenceMark, then lists the
 * coach's own reports with AbsenceReportRow. A mark's button stores its flag in `reporting`, which
 * opens AbsenceReportDialog. The dialog calls viewModel.reportAbsence, closes on a null result and
 * otherwise shows the returned text. absenceAnswerWords is shared by the mark and the report row
 * to pull the admin's words out of an answer.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.*
import ru.pelvovan.app.data.remote.*
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_paper_plane_right
import ru.pelvovan.app.resources.ic_user_check

/**
 * Public title string; the screen's section kicker appends the row count after a middle dot when
 * there are rows.
 */
const val ABSENCE_TITLE = "Не ходят"

/**
 * Matched case-sensitively, and only its first occurrence splits the answer.
 */
private const val ANSWER_MARK = "ответ администратора:"

/** The admin's words from an answer: the text after [ANSWER_MARK] if it is there, otherwise the
 *  whole trimmed answer; null when nothing is left. */
fun absenceAnswerWords(answer: String?): String? {
    // Null, empty or whitespace-only answers stop here with null, so callers fall back to other
    // text or draw nothing.
    val text = answer?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val i = text.indexOf(ANSWER_MARK)
    // If the mark is found but nothing follows it, the result is null rather than the whole text;
    // "X ответ администратора: ok " gives "ok".
    return if (i >= 0) text.substring(i + ANSWER_MARK.length).trim().takeIf { it.isNotEmpty() } else text
}

/**
 * Only the first character is uppercased and the rest is kept as is; an empty string stays empty.
 */
private fun capital(s: String): String = s.replaceFirstChar { it.uppercase() }

/** Absence mark for one child: the tag, the reason, the pending report, the admin's handling and
 *  answer, and — when [onReport] is given — a button to write to the admin. */
@Composable
internal fun AbsenceMark(flag: AbsenceFlag, onReport: (() -> Unit)?, modifier: Modifier = Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A non-null kind both shows the tag and switches the reason below to the stronger colour
        // and SemiBold weight.
        if (flag.kind != null) Tag("не ходит", RowStatus.Crit)
        val reason = flag.reason?.takeIf { it.isNotBlank() }
        if (reason != null) {
            Text(
                reason.replaceFirstChar { it.uppercase() },
                color = if (flag.kind != null) Magenta700 else Neutral700,
                fontSize = 13.sp,
                fontWeight = if (flag.kind != null) FontWeight.SemiBold else FontWeight.Normal,
                lineHeight = 17.sp,
            )
        }
        flag.report?.let { r ->
            val date = r.createdAt?.let { " " + formatDate(it) }.orEmpty()
            // The reporter's name is dropped for the coach's own report and for a blank name.
            val who = r.coachName?.takeIf { !r.byMe && it.isNotBlank() }?.let { " — $it" }.orEmpty()
            Text(
                "Сообщили администратору$date$who, ждём ответа",
                color = Cyan700, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
        // The handled line appears only when no report is pending and handledAfterAnswer is set;
        // its parts are joined with spaces, and null parts are skipped.
        flag.handled?.takeIf { flag.report == null && flag.handledAfterAnswer }?.let { r ->
            val who = r.by?.takeIf { it.isNotBlank() }
            Text(
                listOfNotNull(
                    "Администратор разобрал",
                    r.at?.let { formatDate(it) },
                    who?.let { "— $it" },
                ).joinToString(" "),
                color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
            )
        }
        // The admin's last answer, in italics: the current one as is, an older one marked as earlier.
        flag.lastAnswer?.let { a ->
            val words = absenceAnswerWords(a.answer) ?: return@let
            val date = a.at?.let { formatDate(it) }
            // answerIsCurrent picks the wording and colour: a current answer is in Ink, an earlier
            // one is in Neutral700 with "earlier" phrasing.
            if (flag.answerIsCurrent) {
                Text(
                    "Администратор${date?.let { ", $it" }.orEmpty()}: $words",
                    color = Ink, fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp,
                )
            } else {
                Text(
                    "Раньше${date?.let { ", $it," }.orEmpty()} администратор ответил: $words",
                    color = Neutral700, fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp,
                )
            }
        }
        // The label depends on whether any report is pending, while the dialog's append mode
        // depends on whether that report is the coach's own.
        if (onReport != null) {
            // Flags that still need a report get the stronger button variant.
            PoolButton(
                if (flag.report != null) "Дописать администратору" else "Сообщить администратору",
                onReport,
                variant = if (flag.needsReport) PoolButtonVariant.Secondary else PoolButtonVariant.Ghost,
                compact = true,
                icon = Res.drawable.ic_paper_plane_right,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** Dialog for reporting a child who stopped coming to the admin, or for adding a note to the
 *  coach's own pending report. */
@Composable
internal fun AbsenceReportDialog(
    athleteId: String,
    name: String,
    flag: AbsenceFlag?,
    viewModel: CoachViewModel,
    onClose: () -> Unit,
) {
    // Remembered state survives recomposition while the dialog stays in the tree; `send` holds the
    // last failure text.
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var send by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The coach's own pending report switches the dialog to append mode.
    val pending = flag?.report
    // Append mode applies only to the coach's own pending report; another coach's pending report
    // gets the normal send mode with a "joins it" explainer.
    val appending = pending?.byMe == true
    // In append mode a non-blank note is required; a fresh report may be sent with an empty note.
    val canSend = !sending && (!appending || note.isNotBlank())
    PoolDialog(
        title = if (appending) "Дописать администратору" else "Не ходит — сообщить администратору",
        onDismiss = { if (!sending) onClose() },
        actions = {
            PoolButton(
                "Отмена",
                onClose,
                variant = PoolButtonVariant.Secondary,
                enabled = !sending,
            )
            PoolButton(
                if (appending) "Дописать" else "Сообщить",
                onClick = {
                    scope.launch {
                        // Setting sending disables both buttons and the field, and the previous
                        // error is cleared before each attempt.
                        sending = true
                        send = null
                        // The result is treated as null on success, or as a message to show on
                        // failure.
                        val failure = viewModel.reportAbsence(athleteId, note)
                        sending = false
                        // On success onClose lets the caller drop the dialog; in
                        // CoachAbsenceScreen it clears `reporting`.
                        if (failure == null) onClose() else send = failure
                    }
                },
                enabled = canSend,
            )
        },
    ) {
        Text(name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        // With no reason on the flag, a fixed explanation stands in for it.
        val reason = flag?.reason?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() }
            ?: "Пометки «не ходит» нет — сколько тренировок пропущено, сервер посчитает сам и приложит к сообщению."
        Text(reason, color = if (flag?.kind != null) Magenta700 else Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        Spacer(Modifier.height(8.dp))
        // There are three cases: the coach's own pending report, another coach's pending report
        // with a named or "other coach" fallback, and no report.
        val explainer = when {
            appending -> "Вы уже сообщили" + pending?.createdAt?.let { " ${formatDate(it)}" }.orEmpty() +
                " — сообщение ждёт ответа. Записка ляжет к нему."
            pending != null -> "Уже сообщил" +
                (pending.coachName?.takeIf { it.isNotBlank() }?.let { " тренер $it" } ?: " другой тренер") +
                pending.createdAt?.let { " ${formatDate(it)}" }.orEmpty() +
                ". Ваше сообщение ляжет к нему, и ответ администратора придёт и вам."
            else ->
                "Администратор увидит сообщение в «Заявках», свяжется с семьёй и ответит вам — ответ придёт уведомлением и появится у ребёнка в составе."
        }
        Text(explainer, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        Spacer(Modifier.height(10.dp))
        PoolField(
            value = note,
            onValueChange = { note = it.take(500) },
            label = if (appending) "Что дописать" else "Что вы знаете сами — необязательно",
            placeholder = "например: мама писала — переезжают",
            singleLine = false,
            minLines = 3,
            enabled = !sending,
        )
        // The error stays under the field until the next attempt clears it.
        send?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(msg, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * Full screen: a header and an explanation, then the sorted flags, the coach's own reports and the
 * report dialog.
 */
@Composable
fun CoachAbsenceScreen(viewModel: CoachViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The flag being reported on; non-null keeps the dialog open.
    var reporting by remember { mutableStateOf<AbsenceFlag?>(null) }

    // Keyed on Unit, so this runs once each time the screen enters composition; refresh calls the
    // same loader.
    LaunchedEffect(Unit) { viewModel.loadAbsence() }

    // Example with A(needs, no kind, missed 5), B(no need, kind, missed 9) and C(needs, kind,
    // missed 2): the order is C, A, B.
    val needs = compareByDescending<AbsenceFlag> { it.needsReport } // true first
    val order = needs
        .thenBy { if (it.kind == null) 1 else 0 } // marked ones (with a kind) first
        .thenByDescending { it.missed }           // then by most missed
        .thenBy { it.name }
    // The map's own order is ignored; only the comparator decides row order, and name breaks the
    // final ties.
    val flags = state.absence.values.sortedWith(order)
    val reports = state.absenceReports

    PoolRefreshBox(refreshing = state.absenceLoading, onRefresh = viewModel::loadAbsence) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(
                    Modifier.padding(horizontal = PoolScreenPadding),
                ) {
                    ScreenHeader(
                        "Не ходят",
                        "ни разу не были или давно не были",
                        onBack = onBack,
                    )
                    Text(
                        "Дети ваших групп, которые ни разу не пришли или пропустили много тренировок подряд. " +
                            "Больничный и отменённые тренировки пропуском не считаются. Сообщите администратору — " +
                            "он свяжется с семьёй и ответит вам здесь.",
                        color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                    )
                }
            }
            when {
                // Before the first load completes, only the loader shows, not an empty list.
                !state.absenceReady ->
                    // Not loaded yet: show a loader instead of an empty list.
                    item { InitialLoader() }
                // Loading failed and there's nothing to show — say so and offer a retry.
                // (A failed reload with rows already on screen keeps them and stays quiet.)
                state.absenceFailed && flags.isEmpty() && reports.isEmpty() -> item {
                    ErrorState(
                        "Список не загрузился",
                        "Проверьте интернет и попробуйте ещё раз.",
                        onRetry = viewModel::loadAbsence,
                    )
                }
                else -> {
                    item {
                        Column(
                            Modifier.padding(horizontal = PoolScreenPadding),
                        ) {
                            SectionKicker(
                                if (flags.isEmpty()) ABSENCE_TITLE else "$ABSENCE_TITLE · ${flags.size}",
                            )
                        }
                    }
                    // The empty state is hidden while loading, so a refresh does not flash it;
                    // reports may still follow below.
                    if (flags.isEmpty() && !state.absenceLoading) {
                        item {
                            EmptyState(
                                title = "Пока все в порядке",
                                text = "Когда кто-то из ваших детей перестанет посещать тренировки, он появится здесь.",
                                icon = Res.drawable.ic_user_check,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding).padding(top = 10.dp),
                            )
                        }
                    }
                    // The "flag-" and "report-" prefixes keep athlete ids and report ids from
                    // colliding, since LazyColumn requires unique keys.
                    items(flags.size, key = { "flag-${flags[it].athleteId}" }) { i ->
                        val flag = flags[i]
                        Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp)) {
                            Text(flag.name, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                            // Every row on this screen gets a report button, because onReport is
                            // always passed.
                            AbsenceMark(flag, onReport = { reporting = flag })
                        }
                    }

                    if (reports.isNotEmpty()) {
                        item {
                            Column(
                                Modifier.padding(horizontal = PoolScreenPadding),
                            ) { SectionKicker("Мои сообщения · ${reports.size}") }
                        }
                        items(reports.size, key = { "report-${reports[it].id}" }) { i ->
                            AbsenceReportRow(reports[i])
                        }
                    }

                    item {
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the refresh box for as long as `reporting` is non-null.
    reporting?.let { flag ->
        AbsenceReportDialog(
            athleteId = flag.athleteId,
            name = flag.name,
            flag = flag,
            viewModel = viewModel,
            onClose = { reporting = null },
        )
    }
}

/** One of the coach's own absence reports: who, its state and dates, and the admin's answer or the note. */
@Composable
internal fun AbsenceReportRow(report: CoachAbsenceReport) {
    // A report counts as answered either by the "approved" status or by the answered flag.
    val answered = report.status == "approved" || report.answered
    val words = absenceAnswerWords(report.answer)
    val status = if (answered) RowStatus.Ok else RowStatus.Wait
    val child = report.childName?.takeIf { it.isNotBlank() } ?: "Ребёнок"
    // The parts are joined with " · " and null ones are dropped; the review date and reviewer
    // appear only once answered.
    val meta = listOfNotNull(
        if (answered) report.outcomeTitle ?: "Ответ администратора" else "ждёт ответа",
        report.groupName?.let { "«$it»" },
        report.createdAt?.let { "сообщили ${formatDate(it)}" + (if (!report.byMe) " (другой тренер)" else "") },
        report.reviewedAt?.takeIf { answered }?.let { "ответ ${formatDate(it)}" },
        report.reviewedByName?.takeIf { answered && it.isNotBlank() },
        report.reason?.takeIf { it.isNotBlank() }?.let { "тогда: $it" },
    ).joinToString(" · ")
    // The admin's words win over the note, and with neither the row has no body.
    val body = when {
        words != null -> capital(words)
        !report.note.isNullOrBlank() ->
            (if (report.byMe) "Вы писали" else "Записка тренера") + ": «${report.note}»"
        else -> null
    }
    InboxRow(status, child, meta, body)
}

/** Первая загрузка списка: только индикатор, без пустого состояния. */
@Composable
private fun InitialLoader() {
    // A fixed 160dp height holds space for the indicator, so the list does not jump when rows
    // arrive.
    Box(Modifier.fillMaxWidth().height(160.dp)) { Loading() }
}

/*
 * Shows the pool-closures admin page. The page loads the closure list and splits it into current
 * and past entries. It keeps a draft form for a new closure and asks the view model for a preview
 * of what that closure would cancel. The form is turned into a message-free request, which keys a
 * debounced `vm.preview` call. The preview that comes back fills in the parent message, unless the
 * user has edited it, and decides whether the close button is enabled. Closing always goes through
 * a confirmation dialog, which rebuilds the request with the message and calls `vm.closePool`.
 * Reopening a closure goes through its own dialog and then `vm.reopenPool`. Picking an hour
 * happens in a `TimeDialog` chosen by `editingTime`.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.delay
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.asText
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.isoToShown
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.rememberTimeChoice
import ru.pelvovan.app.data.remote.PoolClosure
import ru.pelvovan.app.data.remote.PoolClosureRequest
import ru.pelvovan.app.ui.admin.poolTimePickerColors

/** Предельная длина сообщения родителям. */
private const val MESSAGE_MAX: Int = 1_000

/** Пауза перед запросом превью, пока период ещё набирается. */
private const val PREVIEW_DELAY_MS: Long = 400

/** Если сервер не прислал справочник причин — показываем это. */
private val FALLBACK_REASONS: LinkedHashMap<String, String> = linkedMapOf(
    "sanitary" to "Санитарный день",
    "heating" to "Работы на теплосети",
    "filters" to "Замена фильтров",
    "other" to "Другая причина",
)

/** Запрос из формы, только когда всё заполнено; иначе null. */
private fun ClosureForm.request(withMessage: Boolean): PoolClosureRequest? {
    // A blank start or end date gives no request, so the preview is cleared and the close button
    // stays disabled.
    if (from.isBlank() || to.isBlank()) return null
    // The "other" reason counts as filled only once its free text is non-blank.
    if (reason == "other" && reasonText.isBlank()) return null
    // Whole-day closures send bare dates. Hourly ones join the date and time with "T", so a
    // `fromTime` of "09:30" becomes "<from>T09:30".
    val startsAt = if (wholeDay) from else "${from}T$fromTime"
    val endsAt = if (wholeDay) to else "${to}T$toTime"
    // `reasonText` is sent only for "other" and only when non-empty after trimming. The message is
    // sent only when asked for and only if the user edited it. Leaving it out of the preview
    // request means typing in the message does not change the request that keys the preview.
    return PoolClosureRequest(
        startsAt = startsAt,
        endsAt = endsAt,
        reason = reason,
        reasonText = reasonText.trim().takeIf { reason == "other" && it.isNotEmpty() },
        // Свой текст сообщения шлём, только если его правили.
        message = if (withMessage && messageEdited) message.trim().takeIf { it.isNotEmpty() } else null,
        notify = notify,
    )
}

/** Период одной строкой для диалога подтверждения. */
private fun ClosureForm.periodText(): String {
    // There are four cases. A single whole day shows one date. Several whole days show "с … по …".
    // Hours within one day show "date с 09:00 до 18:00". Otherwise both ends carry a date and a
    // time.
    if (wholeDay && from == to) return isoToShown(from)
    if (wholeDay) return "с ${isoToShown(from)} по ${isoToShown(to)}"
    if (from == to) return "${isoToShown(from)} с $fromTime до $toTime"
    return "с ${isoToShown(from)} $fromTime по ${isoToShown(to)} $toTime"
}

/** Период закрытия для строки списка; целые дни показываются без часов. */
private fun PoolClosure.periodText(): String {
    // A closure counts as whole days when it starts at 00:00 and ends at 23:59. If both ends also
    // fall on the same date, only that date is shown.
    val wholeDays = formatTime(startsAt) == "00:00" && formatTime(endsAt) == "23:59"
    val sameDay = formatDate(startsAt) == formatDate(endsAt)
    if (wholeDays && sameDay) return formatDate(startsAt)
    if (wholeDays) return "${formatDate(startsAt)} — ${formatDate(endsAt)}"
    if (sameDay) return "${formatDate(startsAt)}, ${formatTime(startsAt)}–${formatTime(endsAt)}"
    return "${formatDate(startsAt)} ${formatTime(startsAt)} — ${formatDate(endsAt)} ${formatTime(endsAt)}"
}

/** Момент уже наступил; неразборчивая дата считается ненаступившей. */
private fun passed(moment: String): Boolean =
    runCatching { Instant.parse(moment) < Clock.System.now() }.getOrDefault(false)

/** Экран закрытия бассейна: действующие закрытия, форма нового и недавние. */
@Composable
fun PoolClosuresPage(state: PoolSettingsState, vm: PoolSettingsViewModel, onClose: () -> Unit) {
    // The `Unit` key makes the list load once, when the page enters composition.
    LaunchedEffect(Unit) { vm.loadClosures() }

    val closures = state.closures
    // `closures` is null until the list arrives. The page shows the load error with a retry, or a
    // spinner otherwise, and returns before any form or dialog state is created.
    if (closures == null) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(SettingsPage.Closures.title, onBack = onClose)
            if (state.closuresFailed != null) {
                ErrorState(
                    title = "Список не загрузился",
                    text = state.closuresFailed,
                    onRetry = vm::loadClosures,
                )
            } else {
                Loading()
            }
        }
        return
    }

    // An empty server reference falls back to the four built-in reasons, which keep their
    // insertion order for the buttons.
    val reasons = closures.reasons.ifEmpty { FALLBACK_REASONS }
    // Every edit replaces the whole `ClosureForm` through `copy`, so comparing it with
    // `ClosureForm()` tells whether anything was changed.
    var form by rememberDraft(ClosureForm.serializer()) { ClosureForm() }
    var confirming by rememberSaveable { mutableStateOf(false) }
    // A non-null id opens the reopen dialog. Only the id is kept, and the closure is looked up
    // again from the list when the dialog is drawn.
    var cancelingId by rememberSaveable { mutableStateOf<String?>(null) }
    /** Какую границу диапазона сейчас правим: "from" | "to" | null. */
    var editingTime by rememberSaveable { mutableStateOf<String?>(null) }
    val saveSpot = rememberSaveSpot()

    // This message-free request is both the key of the preview effect and the value `previewFor`
    // is matched against.
    val request = form.request(withMessage = false)
    // Период ещё набирается — ждём паузу, а не шлём запрос на каждую цифру.
    LaunchedEffect(request) {
        // A null request is sent at once so the old preview is dropped without waiting. A complete
        // one waits 400 ms first. Each new request restarts the effect and cancels the pending
        // delay, so only a request left unchanged for the whole pause reaches `vm.preview`.
        if (request != null) delay(PREVIEW_DELAY_MS)
        vm.preview(request)
    }

    // Пока текст не правили, подставляем сообщение из превью.
    LaunchedEffect(state.preview, state.previewFor) {
        // The message is replaced only when the preview belongs to the current request and the
        // user has not edited the text. The inequality check skips writing a message that is
        // already identical.
        val preview = state.preview
        if (preview != null && state.previewFor == request && !form.messageEdited &&
            form.message != preview.message
        ) {
            form = form.copy(message = preview.message)
        }
    }

    // Превью в ход идёт, только если оно посчитано для текущей формы.
    val preview = state.preview.takeIf { request != null && state.previewFor == request && !state.previewing }

    // Closing needs a finished preview for the current form and a non-blank message.
    val ready = preview != null && form.message.isNotBlank()

    /** Перед диалогом сбрасываем прошлую ошибку. */
    fun openConfirm() {
        // The confirmation dialog shows `state.error`, so the error from an earlier attempt is
        // cleared before the dialog opens.
        vm.clearError()
        confirming = true
    }

    fun close() {
        // The request is rebuilt with the edited message. If the form is no longer complete,
        // nothing is sent. The lambda given to `closePool` closes the dialog and resets the form.
        val withMessage = form.request(withMessage = true) ?: return
        vm.closePool(withMessage) {
            confirming = false
            form = ClosureForm()
        }
    }

    // Each form section gets its own close button, tied to `saveSpot` by its block name. Its error
    // line is hidden while the dialog is open, because the dialog shows the error itself.
    val blockSave: @Composable (String) -> Unit = { block ->
        BlockSaveButton(
            spot = saveSpot,
            block = block,
            state = state,
            canSave = ready,
            onSave = ::openConfirm,
            modifier = Modifier.padding(top = 12.dp),
            label = "Закрыть бассейн",
            busyLabel = "Закрываем…",
            fullWidth = true,
        )
        if (!confirming) BlockSaveError(saveSpot, block, state)
    }

    // A closure is current when it is not cancelled and its end has not passed. An unreadable end
    // date also keeps it here. Everything else goes to "Недавние".
    val (active, done) = closures.items.partition {
        it.canceledAt == null && !passed(it.endsAt)
    }

    SettingsPageColumn(
        title = SettingsPage.Closures.title,
        subtitle = "информация появится на сайте",
        dirty = form != ClosureForm(),
        onBack = onClose,
        false,
    ) {
        // Действующие закрытия — первыми.
        if (active.isNotEmpty()) {
            Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Бассейн закрыт")
            }
            // While a save is running, the reopen buttons are disabled. Tapping one only records
            // the id, and the dialog below does the rest.
            active.forEach { closure ->
                ClosureRow(
                    closure = closure,
                    reasons = reasons,
                    canReopen = !state.saving,
                    onReopen = { cancelingId = closure.id },
                )
            }
        }

        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Закрыть бассейн")
            SettingsNote(
                "Семьям, чьих детей это касается, уйдёт уведомление. Информация о том, " +
                    "что бассейн не работает, будет показана на сайте.",
            )

            // --- Шаг 1. Даты --------------------------------------------------
            DateField(
                value = form.from,
                onChange = { iso ->
                    form = form.copy(
                        from = iso,
                        // Конец диапазона не может оказаться раньше начала.
                        to = if (form.to.isBlank() || form.to < iso) iso else form.to,
                    )
                },
                label = "С какого дня",
                enabled = !state.saving,
            )
            Spacer(Modifier.height(12.dp))

            // Both date fields keep the end from falling before the start. Moving the start past
            // the end, or filling the start while the end is blank, sets the end to the start.
            // Picking an end before the start snaps it back to the start. The plain string
            // comparison orders dates correctly only for fixed-width ISO dates.
            DateField(
                value = form.to,
                onChange = { iso ->
                    // Конец диапазона не может оказаться раньше начала.
                    form = form.copy(to = if (form.from.isNotBlank() && iso < form.from) form.from else iso)
                },
                label = "По какой день, включительно",
                enabled = !state.saving,
            )
            Spacer(Modifier.height(12.dp))

            // Index 0 is "Весь день". Switching to it keeps the chosen hours in the form, but
            // `request` ignores them.
            PoolSegment(
                options = listOf("Весь день", "По часам"),
                selected = if (form.wholeDay) 0 else 1,
                onSelect = { form = form.copy(wholeDay = it == 0) },
            )

            // The hour fields and their note appear only in hourly mode.
            if (!form.wholeDay) {
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Часы выбираются в диалоге, поле только показывает значение.
                    PoolField(
                        value = form.fromTime,
                        onValueChange = {},
                        label = "С какого часа",
                        enabled = !state.saving,
                        onClick = { editingTime = "from" },
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(10.dp))
                    // The fields ignore typing. A click sets `editingTime` to "from" or "to",
                    // which opens `TimeDialog` for that end of the range.
                    PoolField(
                        value = form.toTime,
                        onValueChange = {},
                        label = "До какого часа",
                        enabled = !state.saving,
                        onClick = { editingTime = "to" },
                        modifier = Modifier.weight(1f),
                    )
                }
                SettingsNote(
                    "Отменяются тренировки, которые начинаются в эти часы: с первого дня и часа по последний.",
                    modifier = Modifier.padding(top = 6.dp),
                )
            }

            // The period section's close button is keyed "period", and the reason section's is
            // keyed "reason".
            blockSave("period")

            // --- Шаг 2. Причина -----------------------------------------------
            SectionKicker("Причина")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Reasons are drawn in map order, and the chosen key is shown as the primary
                // button.
                reasons.forEach { (key, title) ->
                    PoolButton(
                        text = title,
                        onClick = { form = form.copy(reason = key) },
                        variant = if (form.reason == key) {
                            PoolButtonVariant.Primary
                        } else {
                            PoolButtonVariant.Secondary
                        },
                        enabled = !state.saving,
                        compact = true,
                    )
                }
            }

            // The free-text reason is capped at 300 characters. Switching to another reason keeps
            // that text in the form, but `request` leaves it out.
            if (form.reason == "other") {
                Spacer(Modifier.height(12.dp))
                PoolField(
                    value = form.reasonText,
                    onValueChange = { form = form.copy(reasonText = it.take(300)) },
                    label = "Какая причина",
                    placeholder = "Например: соревнования в чаше",
                    hint = "Войдёт в сообщение родителям: «В связи с …»",
                    enabled = !state.saving,
                )
            }
            blockSave("reason")

            // --- Шаг 3. Сообщение и что просчитается --------------------------
            SectionKicker("Сообщение родителям")
            // Any edit is capped at `MESSAGE_MAX` and sets `messageEdited`, which stops previews
            // from overwriting the text.
            PoolField(
                value = form.message,
                onValueChange = { form = form.copy(message = it.take(MESSAGE_MAX), messageEdited = true) },
                placeholder = if (request == null) "Появится, когда выберете дни и причину" else null,
                hint = if (!form.messageEdited) "Текст по шаблону причины — можно поправить" else null,
                singleLine = false,
                minLines = 4,
                enabled = !state.saving,
            )
            if (form.messageEdited) {
                // Resetting takes the message from the latest preview, or an empty string if there
                // is none. Clearing `messageEdited` lets the next matching preview fill the field
                // again.
                PoolButton(
                    text = "Вернуть текст по шаблону",
                    onClick = {
                        form = form.copy(message = state.preview?.message ?: "", messageEdited = false)
                    },
                    variant = PoolButtonVariant.Ghost,
                    enabled = !state.saving,
                    compact = true,
                )
            }
        }

        // `notify` is part of the request, so toggling it also triggers a fresh preview after the
        // pause.
        PoolConsentCheck(
            checked = form.notify,
            title = "Сообщить родителям",
            subtitle = "Уведомление получат семьи детей, записанных на отменяемые тренировки, — одно на всё закрытие.",
            onToggle = { form = form.copy(notify = it) },
            legalLinks = false,
        )

        // Сводка: сколько тренировок отменится.
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            // The order matters. An incomplete form comes first, then a preview error, then a
            // preview still pending or not matching, and only then the counts.
            when {
                request == null -> SettingsNote(
                    "Выберите дни и причину — посчитаем, сколько тренировок отменится.",
                )
                state.previewError != null -> Text(
                    text = state.previewError,
                    color = Magenta700,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                preview == null -> SettingsNote("Считаем, что отменится…")
                else -> Text(
                    text = buildString {
                        append("Отменится тренировок: ${preview.sessions}, ")
                        append(
                            if (form.notify) "уведомление получат семей: ${preview.families}"
                            else "родителям сообщать не будем",
                        )
                    },
                    color = Ink,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // A preview with zero sessions still enables closing. The note explains that only the
            // record will be saved.
            if (preview != null && preview.sessions == 0) {
                SettingsNote(
                    "В эти дни тренировок нет — отменять нечего, закрытие только запишется.",
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Spacer(Modifier.height(14.dp))
            // Пока открыт диалог, ошибку показывает он.
            if (!confirming) SettingsError(state.error)
            // `press(null)` runs before the dialog opens. The busy label appears only while saving
            // with `saveSpot.at(null)`, which keeps this bottom button apart from the per-section
            // buttons keyed by block name.
            PoolButton(
                text = if (state.saving && saveSpot.at(null)) "Закрываем…" else "Закрыть бассейн",
                onClick = {
                    saveSpot.press(null)
                    openConfirm()
                },
                fullWidth = true,
                enabled = ready && !state.saving,
            )
        }

        // --- Снятые и прошедшие закрытия -----------------------------------
        if (done.isNotEmpty()) {
            Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Недавние")
            }
            done.forEach { closure ->
                ClosureRow(closure, reasons, canReopen = false, onReopen = {})
            }
        }
    }

    // --- Выбор времени ----------------------------------------------------------
    editingTime?.let { which ->
        TimeDialog(
            title = if (which == "from") "С какого часа" else "До какого часа",
            initial = if (which == "from") form.fromTime else form.toTime,
            onPick = { picked ->
                form = if (which == "from") form.copy(fromTime = picked)
                else form.copy(toTime = picked)
                editingTime = null
            },
            onClose = { editingTime = null },
        )
    }

    // The dialog needs a preview that matches the current form. If the form changes while
    // `confirming` is true, the dialog hides and comes back once a matching preview arrives.
    if (confirming && preview != null) {
        // For "other", the cause is the trimmed free text. Otherwise it is the reason title, or an
        // empty string for a key the map lacks.
        val cause = if (form.reason == "other") form.reasonText.trim() else reasons[form.reason].orEmpty()
        PoolDialog(
            title = "Закрыть бассейн?",
            onDismiss = { confirming = false },
            actions = {
                PoolButton(
                    text = "Отмена",
                    onClick = { confirming = false },
                    variant = PoolButtonVariant.Secondary,
                )
                PoolButton(
                    text = if (state.saving) "Закрываем…" else "Закрыть бассейн",
                    onClick = ::close,
                    fullWidth = true,
                    enabled = !state.saving,
                )
            },
        ) {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                val periodText = form.periodText()
                // The cause follows a colon, so its first letter is lowercased: "Санитарный день"
                // becomes "санитарный день".
                Text(
                    text = "$periodText: ${cause.replaceFirstChar { it.lowercase() }}.",
                    color = Ink,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = buildString {
                        append("Отменится тренировок: ${preview.sessions}. ")
                        append(
                            if (form.notify) "Уведомление получат семей: ${preview.families}."
                            else "Родителям уведомление не уйдёт.",
                        )
                        append(" На сайте появится информация, что бассейн не работает. ")
                        append(
                            "Отменённые тренировки сами не вернутся — " +
                                "если закрытие снимут, их возвращают по одной в «Тренировках».",
                        )
                    },
                    color = Ink,
                    fontSize = 14.sp,
                    lineHeight = 19.sp,
                )
                // An error from `closePool` shows here, because the page's own error line is
                // hidden while `confirming` is true.
                SettingsError(state.error)
            }
        }
    }

    // «Снять» переспрашивает: отменённые тренировки этим не вернутся.
    cancelingId?.let { id ->
        val closure = closures.items.firstOrNull { it.id == id }
        // If the closure has left the list, the dialog still opens and only the period line is
        // dropped.
        PoolDialog(
            title = "Снять закрытие?",
            onDismiss = { cancelingId = null },
            actions = {
                PoolButton(
                    text = "Отмена",
                    onClick = { cancelingId = null },
                    variant = PoolButtonVariant.Secondary,
                )
                PoolButton(
                    text = "Снять закрытие",
                    onClick = {
                        cancelingId = null
                        vm.reopenPool(id)
                    },
                )
            },
        ) {
            Text(
                text = buildString {
                    // The period uses the list formatting, so whole-day closures show without
                    // hours.
                    if (closure != null) append("${closure.periodText()}. ")
                    append(
                        "Закрытие уйдёт из списка, но отменённые тренировки сами не вернутся: " +
                            "семьям уже сказали, что их не будет. Если тренировка всё-таки состоится — " +
                            "верните её в «Тренировках», по одной, кнопкой «Вернуть в расписание».",
                    )
                },
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

/** Строка закрытия в списке. */
@Composable
private fun ClosureRow(
    closure: PoolClosure,
    reasons: Map<String, String>,
    canReopen: Boolean,
    onReopen: () -> Unit,
) {
    // A cancelled closure is checked first, then one whose end has passed. Only the rest can be
    // current or upcoming.
    val canceled = closure.canceledAt != null
    val ended = passed(closure.endsAt)
    // "Closed now" also requires the start to have passed. An unreadable start leaves the closure
    // marked "впереди".
    val active = !canceled && !ended && passed(closure.startsAt)

    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = closure.periodText(),
                color = if (canceled || ended) Neutral700 else Ink,
                fontSize = 16.sp,
                lineHeight = 21.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f, fill = false),
            )
            Spacer(Modifier.width(8.dp))
            // The tags are checked in order: cancelled, then ended, then currently closed, then
            // upcoming.
            when {
                canceled -> Tag("снято", status = RowStatus.Info)
                ended -> Tag("прошло", status = RowStatus.Info)
                active -> Tag("закрыт сейчас", status = RowStatus.Crit)
                else -> Tag("впереди", status = RowStatus.Wait)
            }
        }
        // Для «другой причины» показываем введённый текст.
        val reason = when {
            // For "other", the entered text is shown when present. Otherwise the reason title is
            // shown, and the raw key if the reference lacks it.
            closure.reason == "other" && !closure.reasonText.isNullOrBlank() -> closure.reasonText
            else -> reasons[closure.reason] ?: closure.reason
        }
        Text(text = reason, color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        // The meta line joins the cancelled-session count, with its plural form chosen by
        // `plural`, the notify flag and the creator's name. A blank name is dropped, and the parts
        // are joined with " · ".
        Text(
            text = listOfNotNull(
                "отменено: " + plural(
                    closure.sessionsCanceled,
                    "тренировка",
                    "тренировки",
                    "тренировок",
                ),
                if (closure.notify) "родителям сообщили" else "без сообщения",
                closure.createdByName.takeIf { !it.isNullOrBlank() },
            ).joinToString(" · "),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // Reopening is offered for both current and upcoming closures, but not for cancelled or
        // ended ones.
        if (!canceled && !ended) {
            PoolButton(
                text = "Снять закрытие",
                onClick = onReopen,
                variant = PoolButtonVariant.Secondary,
                enabled = canReopen,
                compact = true,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** Диалог выбора часа; без начального значения колесо стоит на 08:00. */
@Composable
private fun TimeDialog(
    title: String,
    initial: String,
    onPick: (String) -> Unit,
    onClose: () -> Unit,
) {
    val state = rememberTimeChoice(initial, "08:00")
    // "Отмена" and dismissing call only `onClose`, leaving the form unchanged. "Готово" passes the
    // picker's value as text to `onPick`, which writes that end of the range and closes the
    // dialog.
    PoolDialog(
        title = title,
        onDismiss = onClose,
        actions = {
            PoolButton(text = "Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(text = "Готово", onClick = { onPick(state.asText()) })
        },
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            TimePicker(state = state, colors = poolTimePickerColors())
        }
    }
}

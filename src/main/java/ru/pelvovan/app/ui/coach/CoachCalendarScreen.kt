/*
 * Renders a coach's two-way calendar link screen from the state of CoachCalendarViewModel. It
 * triggers one load on entry and shows only a header with a spinner or an error until the overview
 * data exists. Once loaded, it shows three sections: subscribed busy calendars with sync and
 * remove, the outgoing feed link with copy and reissue, and the over-busy consent. Remove and
 * reissue go through confirmation dialogs driven by local remembered state. Pull-to-refresh
 * reloads both the calendar view model and the optional personal one.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolConsentCheck
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.CoachBusyCalendar

/**
 * Shared by the placeholder header and the loaded header, so the title stays the same when data
 * arrives.
 */
const val COACH_CALENDAR_TITLE = "Интеграция с другим календарём"

/**
 * Another-calendar integration: busy time comes in via a subscription URL,
 * pool trainings go out via a feed link, plus the over-busy consent.
 */
@Composable
fun CoachCalendarScreen(
    viewModel: CoachCalendarViewModel,
    onBack: () -> Unit,
    /**
     * Optional; when given, it is refreshed together with the screen and its
     * partner key step is shown at the bottom.
     */
    personal: CoachPersonalViewModel? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the loads run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
        personal?.load()
    }

    // While no overview exists, the screen stops here. The dialog state and clipboard below are
    // only created after data arrives.
    val data = state.data ?: run {
        Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(COACH_CALENDAR_TITLE, onBack = onBack)
            // The retry button reloads only the calendar view model, not the optional personal
            // one.
            if (state.loadFailed) {
                ErrorState(
                    "Не загрузилось",
                    "Проверьте интернет и попробуйте ещё раз.",
                    viewModel::load,
                )
            } else {
                Loading()
            }
        }
        return
    }

    // Read during composition so the copy button's click handler can use it later.
    val clipboard = LocalClipboardManager.current

    // Calendar awaiting removal confirmation.
    var pendingRemoval by remember { mutableStateOf<CoachBusyCalendar?>(null) }
    // True while the reissue confirmation dialog is open.
    var showNewLink by remember { mutableStateOf(false) }

    // The dialog stays up while a calendar is pending. Dismissing, cancelling and confirming all
    // clear it.
    pendingRemoval?.let { calendar ->
        PoolDialog(
            title = "Убрать календарь «${calendar.title}»?",
            onDismiss = { pendingRemoval = null },
            content = { },
            actions = {
                PoolButton(
                    "Отмена", { pendingRemoval = null },
                    variant = PoolButtonVariant.Secondary,
                )
                PoolButton(
                    "Убрать", {
                        // The dialog closes right after the call, without waiting for its result;
                        // errors surface through the view model state, not here.
                        viewModel.remove(calendar.id)
                        pendingRemoval = null
                    },
                    destructive = true,
                )
            },
        )
    }

    // Confirmation is required because the feed link is replaced only through this dialog's
    // action.
    if (showNewLink) {
        PoolDialog(
            title = "Выпустить новую ссылку?",
            onDismiss = { showNewLink = false },
            content = { },
            actions = {
                PoolButton(
                    "Отмена", { showNewLink = false },
                    variant = PoolButtonVariant.Secondary,
                )
                PoolButton(
                    "Выпустить", {
                        // Called before closing, so a tap on "Выпустить" always requests a reissue
                        // exactly once per open dialog.
                        viewModel.reissue()
                        showNewLink = false
                    },
                )
            },
        )
    }

    // The refresh indicator follows state.loading, and a pull refreshes the personal view model as
    // well, unlike the error retry.
    PoolRefreshBox(state.loading, {
        viewModel.load()
        personal?.load()
    }) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = PoolScreenPadding),
        ) {
            ScreenHeader(COACH_CALENDAR_TITLE, "туда и обратно", onBack)

            Note(
                "Работаете ещё где-то? Свяжите календари: записи оттуда встанут " +
                    "в ваше расписание здесь, а тренировки бассейна — в тот календарь, " +
                    "и клиенты не запишутся на часы ваших групп.",
            )

            // ── In: busy ────────────────────────────────────────────────
            SectionKicker("1. Из другого календаря — сюда")
            Note(
                "Скопируйте в том календаре ссылку-подписку на свои записи, " +
                    "вставьте её сюда и нажмите «Подключить».",
            )
            // Each connected busy calendar gets a block with a title, a status line and
            // per-calendar actions.
            data.busy.forEach { calendar ->
                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    // In the status text below, a calendar with status "ok", eventsCount 12 and no
                    // lastSyncAt reads "подключён · событий 12" with no read time. Any status
                    // other than "ok" or "error" falls to "ещё не читали". Only "error" switches
                    // the colour to Magenta700.
                    Text(
                        calendar.title, color = Ink, fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold, lineHeight = 21.sp,
                    )
                    // Status: read error, last sync, or not read yet.
                    Text(
                        when (calendar.status) {
                            "error" -> "не читается: ${calendar.lastError.orEmpty()}"
                            "ok" -> "подключён · событий ${calendar.eventsCount}" +
                                (calendar.lastSyncAt?.let { ", прочитан ${formatDayTime(it)}" } ?: "")
                            else -> "ещё не читали"
                        },
                        color = if (calendar.status == "error") Magenta700 else Neutral700,
                        fontSize = 13.sp, lineHeight = 17.sp,
                    )
                    Row(
                        Modifier.padding(top = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Sync and remove are disabled while state.busy is true, so this screen
                        // never starts a second operation during one in progress.
                        PoolButton(
                            "Обновить", { viewModel.sync(calendar.id) },
                            variant = PoolButtonVariant.Secondary,
                            enabled = !state.busy, compact = true,
                        )
                        // Only marks the calendar for the confirmation dialog; the actual removal
                        // happens in the dialog's confirm action.
                        PoolButton(
                            "Убрать", { pendingRemoval = calendar },
                            variant = PoolButtonVariant.Ghost,
                            destructive = true,
                            enabled = !state.busy, compact = true,
                        )
                    }
                }
            }
            // The text lives in the view model's url state, and each keystroke goes through
            // editUrl.
            PoolField(
                value = state.url,
                onValueChange = viewModel::editUrl,
                label = "Ссылка из другого календаря",
                placeholder = "https://…",
                keyboardType = KeyboardType.Uri,
                enabled = !state.busy,
            )
            // add takes no argument and relies on the url already held in state. A blank value
            // such as "   " keeps the button disabled, and the label switches while busy.
            PoolButton(
                if (state.busy) "Подключаем…" else "Подключить",
                viewModel::add,
                modifier = Modifier.padding(top = 8.dp),
                enabled = !state.busy && state.url.isNotBlank(),
                compact = true,
            )

            // ── Out: our feed ───────────────────────────────────────────
            SectionKicker("2. Отсюда — в другой календарь")
            Note(
                "Тренировки бассейна станут занятым временем в другом календаре. " +
                    "Скопируйте ссылку и подключите её там как подписку.",
            )
            // A null link means the overview has no feed link, and the fallback note below asks
            // for a pull-to-refresh.
            data.link?.let { link ->
                PoolField(
                    value = link.url,
                    onValueChange = {},
                    label = "Ссылка на тренировки бассейна",
                    readOnly = true,
                )
                // Holds the copy and reissue actions for the feed link.
                Row(
                    Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copying is not gated by state.busy, unlike reissuing.
                    PoolButton("Скопировать", {
                        clipboard.setText(AnnotatedString(link.url))
                        // Runs after the clipboard write so the view model is told about a copy
                        // that has already happened.
                        viewModel.copied()
                    }, compact = true)
                    // Only opens the confirmation; the reissue itself runs from the dialog.
                    PoolButton(
                        "Выпустить новую", { showNewLink = true },
                        variant = PoolButtonVariant.Ghost,
                        enabled = !state.busy, compact = true,
                    )
                }
                Note(
                    buildString {
                        // With lastReadAt set, the note starts with the formatted read time.
                        // Otherwise it says the link was never read. The sharing warning is always
                        // appended.
                        if (link.lastReadAt != null) {
                            append("Календарь читал её ").append(formatDayTime(link.lastReadAt)).append(". ")
                        } else {
                            append("Её ещё не читали. ")
                        }
                        append(
                            "Кто знает ссылку, видит расписание тренировок — не пересылайте её.",
                        )
                    },
                )
            } ?: run {
                // The overview came without a feed link.
                Note("Ссылку не удалось подготовить — потяните экран вниз, чтобы попробовать ещё раз.")
            }

            // ── Consent ────────────────────────────────────────────────
            SectionKicker("3. Тренировки поверх занятости")
            // Checked comes straight from the loaded data with no local copy, so the box changes
            // only once the view model's data reflects the toggle.
            PoolConsentCheck(
                checked = data.allowOverBusy,
                title = "Разрешить бассейну ставить тренировки поверх другой занятости в моём календаре",
                subtitle = "Без галки на часы, занятые в другом календаре, " +
                    "тренировку не поставят и не перенесут. С галкой — могут, " +
                    "и сообщений о накладках не будет.",
                onToggle = { viewModel.setOverBusy(it) },
                legalLinks = false,
            )

            // The partner key step appears only when a personal view model was passed in.
            personal?.let { PartnerKeyStep(it) }

            // Gives the scrolled content bottom space below the last section.
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Shared muted caption style for the explanatory paragraphs, with 8dp spacing below each one.
 */
@Composable
private fun Note(text: String) {
    Text(
        text, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

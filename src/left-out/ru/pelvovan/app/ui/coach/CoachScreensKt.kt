/*
 * Renders the coach's screen for today as one scrolling list: a header summarizing today's
 * sessions, an optional offline notice, a roster card for each entry and a footer. Two saveable
 * boolean flags, set by the header buttons, decide whether the warnings sheet or the confirmation
 * dialog is drawn after the list. Warnings and the saved-shift time are read from coachState on
 * every recomposition, while items and sessions arrive as plain lists.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.lessons
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.data.remote.Session

@Composable
fun CoachTodayScreen(
    items: List<CoachEntry>,
    sessions: List<Session>,
    todayRaw: String,
    coachState: State<CoachState>,
    modifier: Modifier = Modifier,
) {
    // Kept across configuration changes; set by the first header button and cleared when the sheet
    // is dismissed or the delete dialog is confirmed.
    val showWarnings = rememberSaveable { mutableStateOf(false) }
    // Set only from the delete button, which appears only while warnings exist; both dialog
    // callbacks clear it.
    val confirmWarningsDelete = rememberSaveable { mutableStateOf(false) }
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = PoolScreenPadding, end = PoolScreenPadding, top = 8.dp, bottom = 168.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Totals over all sessions; for example booked 5 and 7 with warned 0 and 2 gives
            // planned 12 and warned 2, so the skip part is appended, while a warned total of 0
            // leaves it out.
            val planned = sessions.sumOf { it.booked }
            val warned = sessions.sumOf { it.warned }
            val sub = if (sessions.isEmpty()) "Тренировок нет" else buildString {
                append(lessons(sessions.size)); append(" · ожидается человек: "); append(planned)
                if (warned > 0) { append(" · предупредили о пропуске: "); append(warned) }
            }
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader("Входящие", "Сегодня · $sub")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    PoolButton(
                        text = "Все уведомления",
                        onClick = { showWarnings.value = true },
                        variant = PoolButtonVariant.Ghost,
                        compact = true,
                    )
                    // Because this reads coachState, the button appears or disappears as soon as
                    // the warnings list changes.
                    if (coachState.value.warnings.isNotEmpty()) {
                        PoolButton(
                            text = "Удалить сообщения", onClick = { confirmWarningsDelete.value = true },
                            variant = PoolButtonVariant.Ghost, danger = true, compact = true,
                        )
                    }
                }
            }
        }
        val shiftSavedAt = coachState.value.shiftSavedAt
        // A non-null time means the shown sessions come from a stored copy, so a notice with that
        // time is added.
        if (shiftSavedAt != null) {
            item {
                Text(
                    text = "Связи нет. Тренировки и составы — на ${savedWhen(shiftSavedAt)}; " +
                        "перестановки после этого времени сюда не дошли. " +
                        "Отмечать можно: отметки сохранятся на телефоне и уйдут сами, когда связь появится.",
                    fontSize = 13.5.sp, lineHeight = 18.sp, color = Cyan700,
                    modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                )
            }
        }

        // Exactly one of these two rows is added, and items() adds nothing when the list is empty.
        if (items.isEmpty()) item { EmptyText("Не заполнено", "Сегодня уроков нет") }
        if (items.isNotEmpty()) item { SectionHeader("Состав на сегодня") }
        items(items) { item ->
            CoachRosterCard(item, initiallyExpanded = false)
        }
        // The footer is always the last row, even when there are no entries.
        item { FooterSignature() }
    }
    // The sheet and dialog are outside the LazyColumn, so they do not scroll with it.
    if (showWarnings.value) {
        CoachWarningMessagesSheet(items = coachState.value.warnings, onDismiss = { showWarnings.value = false })
    }
    if (confirmWarningsDelete.value) {
        // Confirming closes both the dialog and the warnings sheet; dismissing closes only the
        // dialog and leaves the sheet as it was.
        ConfirmDialog(
            title = "Удалить сообщения?",
            message = "Все сообщения об отсутствии и недоставленных предупреждениях исчезнут с этого телефона.",
            confirmText = "Удалить", confirmDanger = true,
            onConfirm = {
                confirmWarningsDelete.value = false
                showWarnings.value = false
            },
            onDismiss = { confirmWarningsDelete.value = false },
        )
    }
}

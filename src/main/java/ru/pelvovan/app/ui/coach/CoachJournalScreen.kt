/*
 * Shows a coach's monthly attendance register for one group, reading all data from the
 * CoachViewModel state flow. A launched effect asks the view model to load the journal whenever
 * the group or month changes. The header shows the month and group name, and a segmented picker
 * appears when the coach has several groups. The body shows the register, a retryable error, an
 * empty message or a loader, checked in that order. Every user action goes back through the view
 * model.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.groupShortName
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.ui.common.RegisterSheet

@Composable
fun CoachJournalScreen(
    viewModel: CoachViewModel,
    groupId: String? = null,
    onBack: () -> Unit = viewModel::closeJournal,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // An explicit groupId argument wins over the one in state; if both are null, null is passed on
    // to loadJournal.
    val journalGroupId = groupId ?: state.journalGroupId
    // Keyed on both values, so a new month or group in state cancels the running load and starts
    // another.
    LaunchedEffect(journalGroupId, state.registerMonth) { viewModel.loadJournal(journalGroupId) }
    val register = state.register
    // registerMonth is a year-month string; appending "-01" turns it into the first day of that
    // month for monthTitle.
    val monthTitle = monthTitle(state.registerMonth + "-01").replaceFirstChar { it.uppercase() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Журнал",
                subtitle = listOfNotNull(monthTitle, register?.group?.name).joinToString(" · "),
                onBack = onBack,
            )
        }
        // With zero or one group there is nothing to switch between, so the picker is hidden.
        if (state.myGroups.size > 1) {
            val names = state.myGroups.map { it.name }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = PoolScreenPadding, vertical = 4.dp),
            ) {
                PoolSegment(
                    items = state.myGroups,
                    selected = state.myGroups.firstOrNull { it.id == state.journalGroupId },
                    label = { groupShortName(it.name, names) },
                    onSelect = { viewModel.openJournal(it.id) },
                )
            }
        }
        when {
            // A loaded register takes priority over the failure flag, so existing data stays
            // visible after a failed refresh.
            register != null -> RegisterSheet(
                register = register,
                month = state.registerMonth,
                onShiftMonth = viewModel::shiftRegisterMonth,
                hint = "Сегодняшняя колонка заполняется из ведомости — откройте тренировку в расписании. Пустые клетки без отметки администратор увидит как «не отмечено».",
            )
            // Without a register: a retryable error, an empty roster, or the loader
            // while data is still on its way.
            state.registerFailed && !state.refreshingRegister -> ErrorState(
                "Журнал не загрузился",
                "Проверьте интернет и попробуйте ещё раз.",
                { viewModel.loadJournal(journalGroupId) },
            )
            // The empty message waits until a refresh finishes, so an ongoing first load shows the
            // loader instead.
            state.myGroups.isEmpty() && !state.refreshingRegister -> EmptyState(
                "Групп пока нет",
                "Группы назначает администратор.",
            )
            else -> Box(Modifier.fillMaxWidth().height(160.dp)) { Loading() }
        }
    }
}

package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.DayStepper
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Substitution

private fun acceptSubstitutionAction(viewModel: CoachViewModel, substitution: Substitution) {
    viewModel.acceptSubstitution(substitution.id)
}

private fun selectSubstitutionAction(selectedSubstitution: MutableState<Substitution?>, substitution: Substitution) {
    selectedSubstitution.value = substitution
}

@Composable
private fun ScheduleDayPicker(
    day: String,
    viewModel: CoachViewModel,
) {
    // Bound references go straight to the callbacks, so each action runs against this viewModel.
    val openDay = viewModel::openScheduleDay
    val shiftDay = viewModel::shiftScheduleDay
    val closeDay = viewModel::closeScheduleDay
    DayStepper(
        day = day,
        onOpen = openDay,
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
 * Renders only the error or empty states.
 */
@Composable
private fun LazyItemScope.coachScheduleItem(
    openDay: String?,
    viewModel: CoachViewModel,
    state: State<CoachState>,
) {
    // Branch order matters: the failure check must precede the plain open-day branch, or a failed
    // load would show as an empty day. dayFailed is ignored when no day is open.
    when {
        // Открытый день не загрузился: предлагаем повторить.
        openDay != null && state.value.dayFailed -> {
            // Keyed on viewModel and openDay, so the retry lambda survives recomposition and
            // always reopens the day that failed.
            val onRetry = remember(viewModel, openDay) { { viewModel.openScheduleDay(openDay) } }
            ErrorState(
                title = "Расписание не загрузилось",
                message = "Проверьте интернет и попробуйте ещё раз.",
                onRetry = onRetry,
            )
        }
        // Открыт конкретный день, но занятий в нём нет.
        openDay != null -> EmptyState(
            title = "В этот день тренировок нет",
            description = "Выберите соседний день или вернитесь к двум неделям.",
        )
        // Обычный список «что впереди»: занятий нет.
        else -> EmptyState(
            title = "Тренировок впереди нет",
            description = "Расписание группы заводит администратор — загляните сюда позже.",
        )
    }
}

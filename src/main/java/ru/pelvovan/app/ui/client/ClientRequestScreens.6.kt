package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.ui.common.StartDateQuestion

// Tapping the already selected group clears the selection.
private fun rejoinGroupSelected(
    model: ClientViewModel,
    selectedId: String?,
    id: String,
) {
    model.rejoinGroup(if (selectedId == id) null else id)
}

@Composable
private fun LazyItemScope.ClientRejoinStartDateItem(
    form: RejoinForm,
    model: ClientViewModel,
    selectedId: String?,
    state: State<ClientState>,
) {
    // Handlers are remembered per model, so recomposition passes StartDateQuestion the same
    // callbacks. Clearing goes through the date-change handler rather than a separate one. Input
    // is disabled while the rejoin request is busy.
    StartDateQuestion(
        startDate = form.start,
        onDateChange = remember(model) { model::rejoinStartDateChange },
        onDateClear = remember(model) { { model.rejoinStartDateChange(""); Unit } },
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
        enabled = !clientRejoinStateOf(state).busy,
        question = "С какого дня ребёнок снова начнёт ходить?",
        hint = "Выберите точную или примерную дату — администратор увидит её в заявке.",
        description = "Сумму за месяц возвращения назовёт администратор при одобрении заявки.",
        selectedGroupId = selectedId,
    )
}

@Composable
private fun LazyItemScope.ClientRejoinAnketaItem(
    form: RejoinForm?,
    model: ClientViewModel,
    athlete: Athlete,
    state: State<ClientState>,
) {
    // With no form, the check shows unchecked and disabled. The open-anketa callback is also keyed
    // on the athlete, so a different athlete gets a fresh lambda instead of the old capture.
    RejoinAnketaCheck(
        anketa = form?.anketa,
        anketaChecked = form?.anketaChecked == true,
        enabled = form != null && !clientRejoinStateOf(state).busy,
        onAnketaCheck = remember(model) { model::rejoinAnketaChecked },
        onOpenAnketa = remember(model, athlete) { { model.openAnketa(athlete) } },
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp),
    )
}

private fun onRequestRejoin(
    model: ClientViewModel,
    function: () -> Unit,
    state: MutableState<String>,
) {
    // Sends the text currently held in state, together with the caller's callback.
    model.requestRejoin(rejoinTextOf(state), function)
}

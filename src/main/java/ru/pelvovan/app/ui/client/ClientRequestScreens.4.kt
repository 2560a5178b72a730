package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ExpelledInfo

@Composable
private fun ClientRejoinScreen(
    model: ClientViewModel,
    athlete: Athlete,
    info: ExpelledInfo,
    onBack: () -> Unit,
) {
    val state = model.state.collectAsStateWithLifecycle()
    // Remembered per model and onBack so the back handler and the list share one callback that
    // always closes the rejoin form before leaving.
    val closeAndBack = remember(model, onBack) {
        {
            model.closeRejoin()
            onBack()
        }
    }
    PoolBackHandler(onBack = closeAndBack)
    // Keyed on the athlete id, so switching athlete starts with an empty comment.
    val comment = remember(athlete.id) { mutableStateOf("") }
    // Reruns only when the athlete id changes. The form is opened before transfer groups load.
    LaunchedEffect(athlete.id) {
        model.openRejoin(athlete)
        model.loadTransferGroups(athlete)
    }

    // Only a rejoin form that belongs to this athlete is shown.
    val form = state.value.rejoin?.takeIf { it.athleteId == athlete.id }
    val activeGroupId = form?.groupId
    // A pending request counts only while waiting or returned; any other status is passed as null.
    val pendingRequest = athlete.pendingRequest?.takeIf { it.waiting || it.returned }
    val today = today()
    LazyColumn(Modifier.fillMaxWidth()) {
        clientRejoinListContent(
            activeGroupId,
            form,
            athlete,
            closeAndBack,
            info,
            pendingRequest,
            state,
            model,
            today,
            comment,
            onBack,
            this,
        )
    }
}

private fun transferFieldOne(state: MutableState<String?>): String? = state.value

private fun transferFieldTwo(state: MutableState<String>): String = state.value

private fun clientTransferSubmit(
    model: ClientViewModel,
    athlete: Athlete,
    groupId: MutableState<String?>,
    comment: MutableState<String>,
    onBack: () -> Unit,
) {
    // With no group chosen, nothing is submitted and onBack is not called.
    val group = transferFieldOne(groupId) ?: return
    model.requestTransfer(athlete.id, group, transferFieldTwo(comment), onBack)
}

private fun rejoinFieldValue(state: MutableState<String>): String = state.value

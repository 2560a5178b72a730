package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian

@Composable
fun ClientGuardiansScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Dialog visibility is kept in composition state, so it resets if the screen leaves
    // composition. The link dialog instead follows view-model state.
    val inviteFor = remember { mutableStateOf<Athlete?>(null) }
    val removingGuardian = remember { mutableStateOf<Guardian?>(null) }
    val acceptInviteShown = remember { mutableStateOf(false) }
    val actions = rememberGuardianLinkActions(viewModel)

    PoolBackHandler(onBack = onBack)
    // Once an invite link has been created, the invite form is no longer needed.
    LaunchedEffect(state.guardianLinkShown) {
        if (state.guardianLinkShown != null) inviteFor.value = null
    }

    // Only athletes that are neither guarded nor the user's own profile are listed.
    val guardians = state.athletes.filter { !it.guarded && !it.isSelf }
    LazyColumn(Modifier.fillMaxSize()) {
        guardianListContent(
            guardians,
            viewModel,
            onBack,
            actions,
            inviteFor,
            removingGuardian,
            acceptInviteShown,
            this,
        )
    }

    inviteFor.value?.let { athlete ->
        InviteGuardianDialog(
            athlete = athlete,
            busy = state.guardianBusy,
            onSubmit = { name, phone -> submitGuardianInvite(viewModel, athlete, name, phone) },
            onClose = { inviteFor.value = null },
        )
    }
    // This dialog is shown from view-model state rather than a local flag, so closing it has to go
    // through the view model.
    state.guardianLinkShown?.let { link ->
        GuardianLinkDialog(
            link = link,
            onShare = { actions.share(link) },
            onCopy = { actions.copy(link) },
            onClose = viewModel::closeGuardianLink,
        )
    }
    removingGuardian.value?.let { guardian ->
        RemoveGuardianDialog(
            guardian = guardian,
            athlete = state.athletes.firstOrNull { it.id == guardian.athleteId },
            busy = state.guardianBusy,
            onConfirm = { confirmRemoveGuardian(viewModel, guardian, removingGuardian) },
            onClose = { removingGuardian.value = null },
        )
    }
    if (acceptInviteShown.value) {
        AcceptInviteDialog(
            busy = state.guardianBusy,
            onSend = { link -> sendAcceptInvite(viewModel, acceptInviteShown, link) },
            onClose = { acceptInviteShown.value = false },
        )
    }
}

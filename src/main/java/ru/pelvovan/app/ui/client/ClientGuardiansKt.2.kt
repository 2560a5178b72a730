package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.Guardian

// Builds the guardians screen list: the header, one section per athlete,
// the pending asks and the entry for accepting an invite link.
internal fun clientGuardiansList(
    athletes: List<Athlete>,
    vm: ClientViewModel,
    onBack: () -> Unit,
    state: State<ClientState>,
    actions: GuardianLinkActions,
    selected: MutableState<Athlete?>,
    selectedGuardian: MutableState<Guardian?>,
    acceptingInvite: MutableState<Boolean>,
    scope: LazyListScope,
) {
    scope.item {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Второй родитель",
                subtitle = "видит детей так же, как вы",
                onBack = onBack,
            )
        }
    }
    // The guardians response stays null until it has loaded, so its absence means loading rather
    // than an empty list. The per-athlete sections are built only once it is present.
    val guardiansResponse = clientStateOf(state).guardians
    if (guardiansResponse == null) {
        scope.item {
            Text(
                "Загружаем…",
                color = ClientTheme.TextSubtle,
                fontSize = 13.sp,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
            )
        }
    } else if (athletes.isEmpty()) {
        // Shown only after the response has loaded and no athlete is linked.
        scope.item {
            Text(
                "Вы ещё не привязаны к спортсмену — родитель сначала должен принять ваше приглашение.",
                color = ClientTheme.TextMuted,
                fontSize = 13.sp,
            )
        }
    } else {
        // Each section is keyed by athlete id, so athlete ids must be unique because a lazy list
        // rejects duplicate keys.
        athletes.forEach { athlete ->
            scope.item(key = "guardians-${athlete.id}") {
                GuardiansSection(
                    athlete,
                    guardiansResponse,
                    clientStateOf(state).guardianLinks,
                    clientStateOf(state).guardianBusy,
                    { setSelectedAthlete(selected, athlete) },
                    { guardian: Guardian -> setSelectedGuardian(selectedGuardian, guardian) },
                    vm::createGuardianLink,
                    vm::revokeGuardianInvite,
                    actions.share,
                    actions.copy,
                    vm::approveGuardianAccess,
                    vm::denyGuardianAccess,
                    if (athletes.size >
                        1
                    ) {
                        // The athlete's name tells the sections apart only when there are several.
                        // A single section keeps the generic title.
                        athlete.fullName
                    } else {
                        "Второй родитель"
                    },
                )
            }
        }
    }
    // Заявки родителей.
    guardianAskedItems(
        scope,
        clientStateOf(state).guardians?.asked.orEmpty(),
        clientStateOf(state).guardianBusy,
        vm::resendGuardianAsk,
        vm::cancelGuardianAsk,
    )
    // This entry is always added, even while loading or with no linked athletes, so a user without
    // athletes can still accept an invite.
    scope.item {
        Spacer(Modifier.height(12.dp))
        AcceptInviteLink { acceptingInvite.value = true }
        Spacer(Modifier.height(24.dp))
    }
}

private fun clientStateOf(s: State<ClientState>): ClientState = s.value

private fun setSelectedAthlete(
    s: MutableState<Athlete?>,
    a: Athlete,
) {
    s.value = a
}

private fun setSelectedGuardian(
    s: MutableState<Guardian?>,
    g: Guardian?,
) {
    s.value = g
}

private fun inviteGuardianFromDialog(
    vm: ClientViewModel,
    a: Athlete,
    name: String,
    phone: String,
) {
    vm.inviteGuardian(a.id, name, phone)
}

private fun removeGuardianFromList(
    vm: ClientViewModel,
    g: Guardian,
    sel: MutableState<Guardian?>,
) {
    // The selection clears only when the removal reports back through its callback.
    vm.removeGuardian(g) { sel.value = null }
}

private fun acceptGuardianInvite(
    vm: ClientViewModel,
    acc: MutableState<Boolean>,
    text: String,
) {
    // The accept dialog closes only through the callback, so it stays open until the view model
    // calls back.
    vm.acceptGuardianInvite(text) { acc.value = false }
}

private fun setInviteFieldOne(
    s: MutableState<String>,
    v: String,
) {
    s.value = v
}

private fun setInviteFieldTwo(
    s: MutableState<String>,
    v: String,
) {
    s.value = v
}

private fun setAcceptLinkText(
    s: MutableState<String>,
    v: String,
) {
    s.value = v
}

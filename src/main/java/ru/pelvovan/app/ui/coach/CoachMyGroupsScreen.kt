package ru.pelvovan.app.ui.coach

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

private fun launchContactAction(
    member: GroupMember,
    scope: CoroutineScope,
    model: CoachViewModel,
    selectedMember: MutableState<GroupMember?>,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String?>,
    actionInfo: MutableState<String?>,
    phone: String,
): Unit {
    // A member without a contactId gets no invite: the function returns before launching anything,
    // so none of the action states change.
    val contactId = member.contactId ?: return

    scope.launch {
        sendPhoneInvite(
            model = model,
            contactId = contactId,
            phone = phone,
            actionInFlight = actionInFlight,
            actionError = actionError,
            actionInfo = actionInfo,
            selectedMember = selectedMember,
        )
    }
}

@Composable
private fun ActionButtons(
    member: GroupMember,
    scope: CoroutineScope,
    model: CoachViewModel,
    token: String,
    selectedMember: MutableState<GroupMember?>,
    actionInFlight: MutableState<Boolean>,
    actionError: MutableState<String?>,
    actionInfo: MutableState<String?>,
): Unit {
    PoolButton(
        text = "Отмена",
        onClick = { selectedMember.value = null },
        variant = PoolButtonVariant.Secondary,
        enabled = !isPending(actionInFlight),
    )
    PoolButton(
        text = "Сбросить",
        onClick = {
            resetMember(member, scope, model, selectedMember, actionInFlight, token, actionError, actionInfo)
        },
        enabled = !isPending(actionInFlight),
    )
}

private fun resetMember(
    member: GroupMember,
    scope: CoroutineScope,
    model: CoachViewModel,
    selectedMember: MutableState<GroupMember?>,
    actionInFlight: MutableState<Boolean>,
    token: String,
    actionError: MutableState<String?>,
    actionInfo: MutableState<String?>,
): Unit {
    // Same rule as the invite: with no contactId the reset is skipped and the dialog stays open.
    val contactId = member.contactId ?: return

    scope.launch {
        resetContact(
            model = model,
            contactId = contactId,
            selectedMember = selectedMember,
            actionInFlight = actionInFlight,
            token = token,
            actionError = actionError,
            actionInfo = actionInfo,
        )
    }
}

private fun sendMessage(model: CoachViewModel, group: Group, text: String): Unit {
    model.messageGroup(group.id, text)
}

private fun setGroupCapacity(
    model: CoachViewModel,
    group: Group,
    selectedGroup: MutableState<Group?>,
    maxMembers: Int,
): Unit {
    model.setCapacity(group.id, maxMembers)
    // The selection is cleared right after the call returns, with no result check here.
    selectedGroup.value = null
}

private fun remindParentsOfMember(
    model: CoachViewModel,
    member: GroupMember,
    memberForReminder: MutableState<GroupMember?>,
    kinds: List<String>,
): Unit {
    model.remindParents(kinds, listOf(member.id))
    memberForReminder.value = null
}

private fun remindPaymentForGroup(
    model: CoachViewModel,
    members: List<GroupMember>,
    pendingGroupMembers: MutableState<Pair<Group, List<GroupMember>>?>,
): Unit {
    // One call covers every given member with the "payment" kind; an empty list is still passed
    // on.
    model.remindParents(listOf("payment"), members.map { it.id })
    pendingGroupMembers.value = null
}

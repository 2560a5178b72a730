package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.admissionIssue
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember
import ru.pelvovan.app.data.remote.MediaPost
import ru.pelvovan.app.ui.admin.LoginPhoneDialog
import ru.pelvovan.app.ui.admin.MessageDialog

@Composable
fun CoachMyGroupsScreen(
    viewModel: CoachViewModel,
    onBack: () -> Unit = { viewModel.closeMyGroups() },
    onAddChild: ((Group) -> Unit)? = null,
    focusGroupId: String? = null,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    // Held as state so pull-to-refresh and the contact-phone save can reload members of the
    // focused group.
    val focusId = remember { mutableStateOf(focusGroupId) }
    val list = rememberLazyListState()
    // Starts true when there is no group to focus, so the scroll effect below never runs in that
    // case.
    val focused = remember { mutableStateOf(focusGroupId == null) }
    LaunchedEffect(focusGroupId) {
        focusGroupId?.let { viewModel.loadMembers(it) }
    }
    // Scroll once to the focused group (offset by one leading list item).
    LaunchedEffect(state.value.myGroups) {
        // Once the scroll has happened, later list updates (refresh, reload) must not jump the
        // list back to the focused group.
        if (focused.value) return@LaunchedEffect
        // The group may not be in the list yet; the effect runs again when myGroups changes, and
        // scrolls once it appears.
        val idx = state.value.myGroups.indexOfFirst { it.id == focusGroupId }
        if (idx >= 0) {
            focused.value = true
            list.scrollToItem(idx + 1)
        }
    }
    val revokePost = remember { mutableStateOf<MediaPost?>(null) }
    val capacityGroup = remember { mutableStateOf<Group?>(null) }
    val messageGroup = remember { mutableStateOf<Group?>(null) }
    val phoneMember = remember { mutableStateOf<GroupMember?>(null) }
    val resetMember = remember { mutableStateOf<GroupMember?>(null) }
    val saving = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val tempPassword = remember { mutableStateOf<kotlin.Pair<String, String>?>(null) }
    val remindMember = remember { mutableStateOf<GroupMember?>(null) }
    val remindAll = remember { mutableStateOf<kotlin.Pair<Group, List<GroupMember>>?>(null) }
    val moveChild = remember { mutableStateOf<kotlin.Pair<Group, GroupMember>?>(null) }
    val chatChild = remember { mutableStateOf<Group?>(null) }
    val absenceMember = remember { mutableStateOf<GroupMember?>(null) }
    // Counts only active groups whose coachId matches this coach; with myId still null the count
    // is zero.
    val activeCount = state.value.myGroups.count {
        it.active && state.value.myId != null && it.coachId == state.value.myId
    }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        viewModel.loadGroups()
    }
    // Media is requested again for every group each time the group list changes.
    LaunchedEffect(state.value.myGroups) {
        state.value.myGroups.forEach { g ->
            viewModel.loadMedia(g.id)
        }
    }
    // While a chat is open it replaces the whole screen; the early return also skips the list and
    // every dialog below.
    val child = chatChild.value
    if (child != null) {
        CoachChildChat(viewModel, { chatChild.value = null })
        return
    }
    PoolRefreshBox(
        state.value.refreshingGroups,
        {
            viewModel.loadGroups()
            // Refresh also reloads the focused group's members, passing true, besides the group
            // list.
            focusId.value?.let { viewModel.loadMembers(it, true) }
        },
    ) {
        CoachMyGroupsContent(
            list, onBack, state, viewModel, onAddChild, activeCount, focusId, capacityGroup, messageGroup,
            errorText, phoneMember, resetMember, moveChild, chatChild, absenceMember, revokePost,
            remindMember, remindAll,
        )
    }
    state.value.mediaSend?.let { MediaSendDialog(it, viewModel) }
    // The display name falls back to fullName when contactName is null or blank; a missing phone
    // is shown as empty.
    phoneMember.value?.let { member ->
        LoginPhoneDialog(
            member.contactName?.ifBlank { member.fullName } ?: member.fullName,
            member.contactPhone ?: "",
            false,
            saving.value,
            errorText.value,
            { p -> onContactPhoneSave(member, scope, viewModel, saving, errorText, phoneMember, focusId, p) },
            {
                // Dismissing is ignored while a save is running, so the dialog and its error stay
                // until it finishes.
                if (!saving.value) {
                    phoneMember.value = null
                    errorText.value = null
                }
            },
        )
    }
    resetMember.value?.let { member ->
        val name = member.contactName?.ifBlank { member.fullName } ?: member.fullName
        PoolDialog(
            title = "Сбросить пароль: " + name,
            onDismiss = {
                if (!saving.value) resetMember.value = null
            },
            actions = { passwordDialogBody(member, scope, viewModel, name, resetMember, saving, errorText, tempPassword) },
        ) {
            Text(
                "Человек выйдет из кабинета и приложения на всех устройствах, старый пароль перестанет работать. " +
                    "Временный пароль появится сразу — продиктуйте его по телефону. Показан он будет один раз.",
                color = Ink, fontSize = 14.sp, lineHeight = 19.sp,
            )
            val error = errorText.value
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
    }
    // onDismiss does nothing: the password is shown only once, so only the explicit close button
    // may hide it.
    tempPassword.value?.let { (name, pw) ->
        PoolDialog(
            title = "Временный пароль готов",
            onDismiss = {},
            actions = {
                PoolButton("Закрыть", { tempPassword.value = null })
            },
        ) {
            Text("Продиктуйте его по телефону: " + name + ".", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Spacer(Modifier.height(10.dp))
            Text(pw, color = Ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp)
        }
    }
    messageGroup.value?.let { g ->
        val groupName = g.name
        MessageDialog(
            "Сообщение группе «" + groupName + "»",
            "Получат родители всех записанных детей.",
            { body -> onMessageSend(viewModel, g, body) },
            { messageGroup.value = null },
        )
    }
    // The move dialog can hand a group to the capacity dialog, which opens on top of it.
    moveChild.value?.let { (g, member) ->
        MoveChildDialog(member, g, viewModel, { capacityGroup.value = it }, { moveChild.value = null })
    }
    capacityGroup.value?.let { g ->
        CapacityDialog(
            g,
            { n -> onCapacityConfirm(viewModel, g, capacityGroup, n) },
            { capacityGroup.value = null },
        )
    }
    revokePost.value?.let { post ->
        MediaRevokeDialog(post, {
            viewModel.revokeMedia(post)
            revokePost.value = null
        }, { revokePost.value = null })
    }
    remindMember.value?.let { member ->
        val unpaid = member.payStatus == "unpaid"
        // certOnly is the admission issue only when certToRemind agrees; otherwise it is null.
        val certOnly = admissionIssue(member.certValidTo, today(), member.certRequired, member.cleared, member.healthStatus)
            ?.takeIf { certToRemind(member.certValidTo, member.certRequired, member.cleared, member.healthStatus) }
        RemindParentDialog(member.fullName,
            unpaid,
            certOnly,
            state.value.payMonth,
            remindedToday(state.value, "payment", member.id),
            remindedToday(state.value, "cert", member.id),
            { sel -> onRemindConfirm(viewModel, member, remindMember, sel) },
            { remindMember.value = null })
    }
    absenceMember.value?.let { member ->
        AbsenceReportDialog(member.id, member.fullName,
            state.value.absence[member.id], viewModel,
            { absenceMember.value = null })
    }
    remindAll.value?.let { (g, children) ->
        RemindAllDialog(g.name, children.size, state.value.payMonth,
            {
                // Confirming passes the child list captured when the dialog was opened.
                onRemindAllConfirm(viewModel, children, remindAll)
            },
            { remindAll.value = null })
    }
}

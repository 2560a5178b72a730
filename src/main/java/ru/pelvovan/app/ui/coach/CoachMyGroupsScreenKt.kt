/*
 * Builds the coach's "my groups" screen: it collects CoachViewModel state, starts loading the
 * groups, each group's media and the members of an optional focused group, then shows a lazy list
 * of groups with a set of dialogs above it. Each dialog is driven by a remembered MutableState
 * that holds the chosen group, member, pair or post. A non-null value shows the dialog, and
 * setting the value back to null closes it. CoachMyGroupsContent passes these holders down to each
 * row, and the rows write into them to open dialogs. While a chat child is set, the chat view
 * replaces the whole screen.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding

/**
 * onBack falls back to viewModel.closeMyGroups(). focusGroupId, when it is not null, selects a
 * group whose members are loaded at once and which the list scrolls to one time. onAddChild is
 * passed down to the rows unchanged, null included.
 */
@Composable
fun CoachMyGroupsScreen(
    viewModel: CoachViewModel,
    onBack: () -> Unit = { viewModel.closeMyGroups() },
    onAddChild: ((Group) -> Unit)? = null,
    focusGroupId: String? = null,
) {
    // Every later read goes through state.value, so each change to CoachState recomposes the
    // readers. Collection runs only while the lifecycle is at least STARTED.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // remember takes focusGroupId only on the first composition, so a new argument later does not
    // change focusId. Rows may change it, and a pull-to-refresh reloads the members of whichever
    // group it holds at that moment.
    val focusId = remember { mutableStateOf(focusGroupId) }
    val list = rememberLazyListState()
    // This starts as true when there is nothing to focus, so the scroll effect below does nothing.
    // Otherwise it turns true after the first scroll that finds the group, and later list updates
    // leave the scroll position alone.
    val focused = remember { mutableStateOf(focusGroupId == null) }
    // The effect is keyed on focusGroupId, so it runs again only if the caller passes a different
    // id. A null id loads nothing.
    LaunchedEffect(focusGroupId) {
        focusGroupId?.let { viewModel.loadMembers(it) }
    }
    // Scroll once to the focused group (offset by one leading list item).
    LaunchedEffect(state.value.myGroups) {
        if (focused.value) return@LaunchedEffect
        // indexOfFirst gives -1 while the group is not in the list yet, for example on an empty
        // first emission. The effect then waits for the next change to myGroups. A group at index
        // 2 scrolls to item 3, because item 0 is the header.
        val idx = state.value.myGroups.indexOfFirst { it.id == focusGroupId }
        if (idx >= 0) {
            focused.value = true
            list.scrollToItem(idx + 1)
        }
    }
    // Each holder below stands for one dialog and is non-null only while that dialog is open. They
    // use remember, not rememberSaveable, so a configuration change closes any open dialog.
    val revokePost = remember { mutableStateOf<MediaPost?>(null) }
    val capacityGroup = remember { mutableStateOf<Group?>(null) }
    val messageGroup = remember { mutableStateOf<Group?>(null) }
    val phoneMember = remember { mutableStateOf<GroupMember?>(null) }
    val resetMember = remember { mutableStateOf<GroupMember?>(null) }
    // This is passed to onContactPhoneSave and passwordDialogBody. While it is true, the phone and
    // reset dialogs ignore dismiss requests.
    val saving = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // This is handed to passwordDialogBody. Once it is non-null, the dialog below shows first as
    // the person's name and second as the password.
    val tempPassword = remember { mutableStateOf<kotlin.Pair<String, String>?>(null) }
    val remindMember = remember { mutableStateOf<GroupMember?>(null) }
    val remindAll = remember { mutableStateOf<kotlin.Pair<Group, List<GroupMember>>?>(null) }
    val moveChild = remember { mutableStateOf<kotlin.Pair<Group, GroupMember>?>(null) }
    val chatChild = remember { mutableStateOf<kotlin.Pair<Group, GroupMember>?>(null) }
    val absenceMember = remember { mutableStateOf<GroupMember?>(null) }
    // Counts only active groups whose coachId equals myId, so the count is 0 while myId is null.
    // Example: three groups, two of them active, one of those two with another coach, gives 1.
    val activeCount = state.value.myGroups.count {
        it.active && state.value.myId != null && it.coachId == state.value.myId
    }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the groups load once each time the screen enters composition.
    LaunchedEffect(Unit) {
        viewModel.loadGroups()
    }
    // Media reloads for every group each time the group list changes. An empty list loads nothing.
    LaunchedEffect(state.value.myGroups) {
        state.value.myGroups.forEach { g ->
            viewModel.loadMedia(g.id)
        }
    }
    // Every remember and effect above runs before this early return, so the dialog holders keep
    // their values while the chat is open. The close callback only clears chatChild, which brings
    // the list back.
    val child = chatChild.value
    if (child != null) {
        CoachChildChat(viewModel, { chatChild.value = null })
        return
    }
    // A refresh reloads the groups and, if a group is focused, reloads its members with the second
    // argument set to true. The spinner follows refreshingGroups.
    PoolRefreshBox(
        state.value.refreshingGroups,
        {
            viewModel.loadGroups()
            focusId.value?.let { viewModel.loadMembers(it, true) }
        },
    ) {
        CoachMyGroupsContent(
            list, onBack, state, viewModel, onAddChild, activeCount, focusId, capacityGroup, messageGroup,
            errorText, phoneMember, resetMember, moveChild, chatChild, absenceMember, revokePost,
            remindMember, remindAll,
        )
    }
    // The view model's mediaSend state controls this dialog, not a local holder.
    state.value.mediaSend?.let { MediaSendDialog(it, viewModel) }
    // The name shown is contactName unless it is blank or null, in which case fullName is used; a
    // contactName of "" therefore shows fullName. A null phone is shown as an empty string.
    phoneMember.value?.let { member ->
        LoginPhoneDialog(
            member.contactName?.ifBlank { member.fullName } ?: member.fullName,
            member.contactPhone ?: "",
            false,
            saving.value,
            errorText.value,
            { p -> onContactPhoneSave(member, scope, viewModel, saving, errorText, phoneMember, focusId, p) },
            {
                // A dismiss during a save is ignored. Otherwise it closes the dialog and clears
                // errorText, so the next phone or reset dialog does not open with an old message.
                if (!saving.value) {
                    phoneMember.value = null
                    errorText.value = null
                }
            },
        )
    }
    // The same name fallback as the phone dialog applies here. This dialog also shares saving and
    // errorText with the phone dialog.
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
            // The error appears under the warning text only when passwordDialogBody's work has set
            // errorText.
            val error = errorText.value
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
    }
    // onDismiss is empty, so tapping outside or pressing back leaves the one-time password
    // visible. Only the close button clears it.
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
    // The send callback does not clear messageGroup here, so only the dismiss callback closes this
    // dialog.
    messageGroup.value?.let { g ->
        val groupName = g.name
        MessageDialog(
            "Сообщение группе «" + groupName + "»",
            "Получат родители всех записанных детей.",
            { body -> onMessageSend(viewModel, g, body) },
            { messageGroup.value = null },
        )
    }
    // MoveChildDialog gets a callback that sets capacityGroup, so it can open the capacity dialog.
    // That dialog is composed after this one, so both can be open at the same time.
    moveChild.value?.let { (g, member) ->
        MoveChildDialog(member, g, viewModel, { capacityGroup.value = it }, { moveChild.value = null })
    }
    // onCapacityConfirm receives the holder together with the chosen number n, and the cancel
    // callback just clears the holder.
    capacityGroup.value?.let { g ->
        CapacityDialog(
            g,
            { n -> onCapacityConfirm(viewModel, g, capacityGroup, n) },
            { capacityGroup.value = null },
        )
    }
    // Confirming revokes the post and then closes the dialog. Cancelling only closes it.
    revokePost.value?.let { post ->
        MediaRevokeDialog(post, {
            viewModel.revokeMedia(post)
            revokePost.value = null
        }, { revokePost.value = null })
    }
    // payStatus must equal "unpaid" exactly for the payment option. certOnly keeps the
    // admissionIssue result for today() only when certToRemind also agrees; otherwise it is null.
    // The two remindedToday flags are checked separately for the payment kind and the cert kind.
    remindMember.value?.let { member ->
        val unpaid = member.payStatus == "unpaid"
        val certOnly = admissionIssue(member.certValidTo, today(), member.certRequired, member.cleared, member.healthStatus)
            ?.takeIf { certToRemind(member.certValidTo, member.certRequired, member.cleared, member.healthStatus) }
        RemindParentDialog(member.fullName,
            unpaid,
            certOnly,
            state.value.payMonth,
            state.value.remindedToday("payment", member.id),
            state.value.remindedToday("cert", member.id),
            { sel -> onRemindConfirm(viewModel, member, remindMember, sel) },
            { remindMember.value = null })
    }
    // Absence data is looked up in state.absence by member id. A member with no entry passes null.
    absenceMember.value?.let { member ->
        AbsenceReportDialog(member.id, member.fullName,
            state.value.absence[member.id], viewModel,
            { absenceMember.value = null })
    }
    // The dialog shows children.size as the count, and confirming passes the full list along with
    // the holder.
    remindAll.value?.let { (g, children) ->
        RemindAllDialog(g.name, children.size, state.value.payMonth,
            {
                onRemindAllConfirm(viewModel, children, remindAll)
            },
            { remindAll.value = null })
    }
}

/**
 * These helpers only get or set a holder's value. Reading through them inside composition
 * subscribes the caller just as reading .value directly would.
 */
internal fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMediaPost(state: MutableState<ru.pelvovan.app.data.remote.MediaPost?>): ru.pelvovan.app.data.remote.MediaPost? = state.value

private fun readGroup(state: MutableState<ru.pelvovan.app.data.remote.Group?>): ru.pelvovan.app.data.remote.Group? = state.value

private fun readSelectedGroup(state: MutableState<ru.pelvovan.app.data.remote.Group?>): ru.pelvovan.app.data.remote.Group? = state.value

private fun readMember(state: MutableState<ru.pelvovan.app.data.remote.GroupMember?>): ru.pelvovan.app.data.remote.GroupMember? = state.value

private fun readSelectedMember(state: MutableState<ru.pelvovan.app.data.remote.GroupMember?>): ru.pelvovan.app.data.remote.GroupMember? = state.value

private fun readOtherFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeOtherFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readPair(state: MutableState<Pair<String, String>>): Pair<String, String> = state.value

private fun readMemberState(state: MutableState<ru.pelvovan.app.data.remote.GroupMember?>): ru.pelvovan.app.data.remote.GroupMember? = state.value

private fun readGroupMembers(state: MutableState<Pair<ru.pelvovan.app.data.remote.Group, List<ru.pelvovan.app.data.remote.GroupMember>>?>): Pair<ru.pelvovan.app.data.remote.Group, List<ru.pelvovan.app.data.remote.GroupMember>>? = state.value

private fun readGroupMemberPair(state: MutableState<Pair<ru.pelvovan.app.data.remote.Group, ru.pelvovan.app.data.remote.GroupMember>?>): Pair<ru.pelvovan.app.data.remote.Group, ru.pelvovan.app.data.remote.GroupMember>? = state.value

private fun readSelectedPair(state: MutableState<Pair<ru.pelvovan.app.data.remote.Group, ru.pelvovan.app.data.remote.GroupMember>?>): Pair<ru.pelvovan.app.data.remote.Group, ru.pelvovan.app.data.remote.GroupMember>? = state.value

private fun readMemberAlt(state: MutableState<ru.pelvovan.app.data.remote.GroupMember?>): ru.pelvovan.app.data.remote.GroupMember? = state.value

/**
 * Clears the local chat selection first and then tells the view model to close its chat, so both
 * sides are reset.
 */
private fun closeChatAndClear(
    viewModel: CoachViewModel,
    chatPair: MutableState<Pair<Group, GroupMember>?>,
) {
    chatPair.value = null
    viewModel.closeChat()
}

/**
 * Shows a header item followed by one row per group and passes every dialog holder through to each
 * row. Because the header is item 0, the focus scroll adds one to the group's index.
 */
@Composable
internal fun CoachMyGroupsContent(
    listState: LazyListState,
    onBack: () -> Unit,
    state: State<CoachState>,
    viewModel: CoachViewModel,
    onAddChild: ((Group) -> Unit)?,
    activeCount: Int,
    focusId: MutableState<String?>,
    capacityGroup: MutableState<Group?>,
    messageGroup: MutableState<Group?>,
    errorText: MutableState<String?>,
    phoneMember: MutableState<GroupMember?>,
    resetMember: MutableState<GroupMember?>,
    moveChild: MutableState<Pair<Group, GroupMember>?>,
    chatChild: MutableState<Pair<Group, GroupMember>?>,
    absenceMember: MutableState<GroupMember?>,
    revokePost: MutableState<MediaPost?>,
    remindMember: MutableState<GroupMember?>,
    remindAll: MutableState<Pair<Group, List<GroupMember>>?>,
) {
    LazyColumn(Modifier.fillMaxWidth(), state = listState) {
        item {
            Column(
                Modifier
                    .padding(horizontal = PoolScreenPadding, vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ScreenHeader("Мои группы", onBack = onBack)
                Text(
                    "Состав, оплата за месяц, справки и телефоны родителей. Нажмите на группу — раскроется список.",
                    modifier =
                        Modifier.padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 0.dp,
                            bottom = 4.dp,
                        ),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(6.dp))
            }
        }

        // The empty or error item appears only when the list is empty and no refresh is running.
        // During a refresh an empty list shows just the header. groupsFailed decides between the
        // retry error and the plain empty message.
        if (state.value.myGroups.isEmpty() && !state.value.refreshingGroups) {
            if (state.value.groupsFailed) {
                item {
                    ErrorState(
                        "Группы не загрузились",
                        "Проверьте интернет и попробуйте ещё раз.",
                        viewModel::retry,
                    )
                }
            } else {
                item {
                    CoachMyGroupsEmptyContent()
                }
            }
        }

        // Rows are keyed by group id, so per-row state stays with its group when the list order
        // changes. LazyColumn throws if two groups share an id. Each row gets its index along with
        // the whole list.
        items(state.value.myGroups.size, { state.value.myGroups[it].id }) { index ->
            CoachMyGroupItem(
                index, state.value.myGroups, state, viewModel, onAddChild, activeCount, focusId, capacityGroup,
                messageGroup, errorText, phoneMember, resetMember, moveChild, chatChild, absenceMember, revokePost,
                remindMember, remindAll,
            )
        }
    }
}

/** Пустой список групп. */
@Composable
private fun CoachMyGroupsEmptyContent() {
    EmptyState("Групп пока нет", "Группы назначает администратор.")
}

// Запись выбранной группы или ученика в состояние открытого диалога.
internal fun <T> setCapacityOf(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setWritingTo(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPhoneOf(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetOf(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setParentError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRemindAll(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRevoking(state: MutableState<T>, value: T) { state.value = value }

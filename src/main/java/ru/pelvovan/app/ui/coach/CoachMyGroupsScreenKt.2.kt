package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.GroupMember

/**
 * Thin accessors over MutableState.value. A read made during composition subscribes the caller to
 * later writes, and a write triggers recomposition of those readers.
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
 * Use this rather than clearing chatPair alone, so the view model's chat is also closed.
 */
private fun closeChatAndClear(
    viewModel: CoachViewModel,
    chatPair: MutableState<Pair<Group, GroupMember>?>,
) {
    // The local chat selection is cleared first, then the view model closes the chat, so both end
    // up closed.
    chatPair.value = null
    viewModel.closeChat()
}

/**
 * Owns none of its dialog or selection state. Every MutableState comes from the caller, so it
 * survives this list leaving composition.
 */
@Composable
private fun CoachMyGroupList(
    listState: LazyListState,
    onBack: () -> Unit,
    state: CoachState,
    viewModel: CoachViewModel,
    onGroupClick: (Group) -> Unit,
    monthIndex: Int,
    expandedGroupId: MutableState<String>,
    editedGroup: MutableState<ru.pelvovan.app.data.remote.Group?>,
    removedGroup: MutableState<ru.pelvovan.app.data.remote.Group?>,
    editedMember: MutableState<ru.pelvovan.app.data.remote.GroupMember?>,
    removedMember: MutableState<ru.pelvovan.app.data.remote.GroupMember?>,
    addMemberOpen: MutableState<Boolean>,
    memberNote: MutableState<String>,
    contactPair: MutableState<Pair<String, String>>,
    paymentMember: MutableState<ru.pelvovan.app.data.remote.GroupMember?>,
    groupMembersPair: MutableState<Pair<ru.pelvovan.app.data.remote.Group, List<ru.pelvovan.app.data.remote.GroupMember>>?>,
    memberGroupPair: MutableState<Pair<ru.pelvovan.app.data.remote.Group, ru.pelvovan.app.data.remote.GroupMember>?>,
    chatPair: MutableState<Pair<ru.pelvovan.app.data.remote.Group, ru.pelvovan.app.data.remote.GroupMember>?>,
) {
    // The header is the first lazy item, so it scrolls away with the groups. The hoisted listState
    // keeps the scroll position.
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

        // The empty-list placeholder and the error appear only once a refresh has finished with no
        // groups, so an in-flight refresh shows just the header. If groups are already listed, a
        // failed reload shows no error and the old rows stay.
        if (state.myGroups.isEmpty() && !state.refreshingGroups) {
            // groupsFailed takes priority over the empty placeholder, so a failed load never looks
            // like "no groups".
            if (state.groupsFailed) {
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

        // Every row gets the same state holders, so editing, removing, paying, chatting or adding
        // a member targets one group or member at a time across the whole list.
        items(state.myGroups.size) { index ->
            CoachMyGroupItem(
                index = index,
                groups = state.myGroups,
                onGroupClick = onGroupClick,
                viewModel = viewModel,
                state = state,
                expandedGroupId = expandedGroupId,
                editedGroup = editedGroup,
                removedGroup = removedGroup,
                editedMember = editedMember,
                removedMember = removedMember,
                addMemberOpen = addMemberOpen,
                memberNote = memberNote,
                monthIndex = monthIndex,
                contactPair = contactPair,
                paymentMember = paymentMember,
                groupMembersPair = groupMembersPair,
                memberGroupPair = memberGroupPair,
                chatPair = chatPair,
            )
        }
    }
}

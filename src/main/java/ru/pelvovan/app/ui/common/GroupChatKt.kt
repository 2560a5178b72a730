/*
 * Builds the coach's group-chat list screen in Compose. CoachGroupChats collects
 * GroupChatViewModel state and calls loadGroups on entry. It then either hands the whole screen to
 * GroupChatScreen while a group is open, or shows a header above a LazyColumn filled by
 * groupChatRows. A local composeVisible flag is set by the write-all button and cleared by the
 * dialog's dismiss callback, and it decides whether WriteAllGroupsDialog is shown.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.ScreenHeader

/**
 * Destructuring a MutableState gives its value as component1, so this reads the current flag.
 */
private fun composeVisibleValue(state: MutableState<Boolean>) = state.component1()

/**
 * component2 is the state's setter, so invoking it writes the flag and recomposes anything that
 * reads it.
 */
private fun setComposeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.component2().invoke(value)
}

private fun LazyListScope.coachGroupChatsContent(model: GroupChatViewModel, state: State<GroupChatState>, composeVisible: MutableState<Boolean>) {
    // The write-all callback only opens the dialog, while open and retry go straight to the view
    // model.
    groupChatRows(state = coachGroupChatsState(state), onWriteAll = { setComposeVisible(state = composeVisible, value = true) }, onOpen = model::open, onRetry = model::loadGroups)
    item { groupChatsFooter() }
}

fun LazyListScope.groupChatRows(state: GroupChatState, onWriteAll: () -> Unit, onOpen: (String) -> Unit, onRetry: () -> Unit) {
    // Loading is checked first, so neither an error nor the empty message appears before the first
    // load finishes.
    if (!state.listLoaded) {
        item { groupChatsLoadingItem() }
        return
    }
    // An error replaces the list only when there are no groups; with groups already present, the
    // error is skipped and the existing list is shown.
    state.listError?.let { error ->
        if (state.groups.isEmpty()) {
            item { ErrorState(title = "Чаты групп не загрузились", text = error, onRetry = onRetry) }
            return
        }
    }
    if (state.groups.isEmpty()) {
        item { groupChatsEmptyItem() }
        return
    }
    item {
        Column(modifier = Modifier
                .padding(horizontal = PoolScreenPadding, vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The label depends on the group count: three groups give the plural text with "(3)",
            // and exactly one gives the singular text.
            PoolButton(text = if (state.groups.size > 1)
                "Написать всем группам (${(state.groups.size)})"
            else
                "Написать группе", onClick = onWriteAll)
            // This line appears only once sentToAllCount is non-null, after a send to all groups.
            state.sentToAllCount?.let { sent -> Text(text = "Отправлено в чаты групп: $sent", modifier = Modifier.padding(top = 6.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp) }
        }
    }
    // Rows are keyed by groupId, so each groupId must be unique in the list because LazyColumn
    // rejects duplicate keys.
    items(count = (state.groups.size), key = { index -> state.groups[index].groupId }) { index ->
        val item = state.groups[index]
        GroupChatRow(item = item, onOpen = { onOpen(item.groupId) })
    }
}

private fun coachGroupChatsState(state: State<GroupChatState>): GroupChatState = state.value

@Composable
private fun LazyItemScope.groupChatsLoadingItem() = ComposableSingletonsGroupChatKt.loadingItem(this)

@Composable
private fun LazyItemScope.groupChatsEmptyItem() = ComposableSingletonsGroupChatKt.emptyGroupsItem(this)

@Composable
private fun LazyItemScope.groupChatsFooter() = ComposableSingletonsGroupChatKt.largeSpacerItem(this)

/**
 * Чаты групп тренера: список групп, «написать всем группам», а открытая группа
 * ([GroupChatState.openId]) показывается лентой [GroupChatScreen].
 */
@Composable
fun CoachGroupChats(viewModel: GroupChatViewModel, onBack: () -> Unit) {
    // Lifecycle-aware collection stops updating state while the screen is below the STARTED state.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val composeVisible = remember { mutableStateOf(false) }
    // Keyed on Unit, so the list loads once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadGroups() }
    // While a chat is open, back goes to viewModel.close, and this screen's own back handler,
    // header and dialog are not composed.
    if (coachGroupChatsState(state).openId != null) {
        GroupChatScreen(viewModel, onBack = viewModel::close)
        return
    }
    PoolBackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader(
                title = "Мои группы",
                subtitle = "чат каждой группы — вы и родители",
                onBack = onBack,
            )
        }
        // weight(1f) gives the list all the height left below the header.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            coachGroupChatsContent(viewModel, state, composeVisible)
        }
    }
    // The dialog sits outside the Column, and its dismiss lambda resets the flag so it closes.
    if (composeVisibleValue(composeVisible)) {
        WriteAllGroupsDialog(viewModel, coachGroupChatsState(state)) { setComposeVisible(composeVisible, false) }
    }
}

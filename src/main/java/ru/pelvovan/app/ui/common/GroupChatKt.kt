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

private fun composeVisibleValue(state: MutableState<Boolean>) = state.component1()

private fun setComposeVisible(state: MutableState<Boolean>, value: Boolean) {
    // component2 is the state's setter, so this writes the value.
    state.component2().invoke(value)
}

private fun LazyListScope.coachGroupChatsContent(model: GroupChatViewModel, state: State<GroupChatState>, composeVisible: MutableState<Boolean>) {
    groupChatRows(state = coachGroupChatsState(state), onWriteAll = { setComposeVisible(state = composeVisible, value = true) }, onOpen = model::openGroup, onRetry = model::refreshGroups)
    item { groupChatsFooter() }
}

fun LazyListScope.groupChatRows(state: GroupChatState, onWriteAll: () -> Unit, onOpen: (String) -> Unit, onRetry: () -> Unit) {
    // Loading takes precedence, so neither an error nor the empty item shows until groupsLoaded is
    // true.
    if (!state.groupsLoaded) {
        item { groupChatsLoadingItem() }
        return
    }
    // An error replaces the list only when no groups are available; if groups are already present,
    // the error is ignored and those rows stay visible.
    state.groupsError?.let { error ->
        if (state.groups.isEmpty()) {
            item { ErrorState(title = "Чаты групп не загрузились", message = error, onRetry = onRetry) }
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
            PoolButton(text = if (state.groups.size > 1)
                "Написать всем группам (${(state.groups.size)})"
            else
                "Написать группе", onClick = onWriteAll)
            // A null sentToAll hides the confirmation line.
            state.sentToAll?.let { sent -> Text(text = "Отправлено в чаты групп: $sent", modifier = Modifier.padding(top = 6.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp) }
        }
    }
    // groupId is the lazy key, so it must be unique within groups, since Compose rejects duplicate
    // keys in one list.
    items(count = (state.groups.size), key = { index -> state.groups[index].groupId }) { index ->
        val item = state.groups[index]
        GroupChatRow(item = item, onClick = { onOpen(item.groupId) })
    }
}

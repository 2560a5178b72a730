package ru.pelvovan.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.data.remote.GroupChatItem

val GroupColor = Color(0xFF00897B)

// Row for a group chat: title from the label or group name, preview from the last message
// or a prompt listing the kids, and the first letter of the group name as the avatar.
@Composable
fun GroupChatRow(item: GroupChatItem, onOpen: () -> Unit) {
    // A blank last message counts as none, so the row shows the write-first prompt instead.
    val lastBody = item.lastBody?.takeIf { it.isNotBlank() }
    val title = item.label?.takeIf { it.isNotBlank() } ?: "Группа «${item.groupName}»"
    val preview = if (lastBody != null) {
        // A blank author is dropped, so the preview never starts with ": ".
        listOfNotNull(item.lastAuthor?.takeIf { it.isNotBlank() }, lastBody).joinToString(": ")
    } else {
        if (item.kids.isNotEmpty()) "Чат группы, где ${item.kids.joinToString(", ")}. Напишите первым"
        else "Чат тренера и родителей группы. Напишите первым"
    }
    // A blank or whitespace-only group name falls back to "Г".
    val initial = item.groupName.trim().take(1).uppercase().ifBlank { "Г" }
    ChatListRow(title, preview, initial, GroupColor, chatListTime(item.lastAt), item.unread, onOpen)
}

/*
 * Renders group chat UI backed by GroupChatViewModel: a generic chat-list row and its group
 * variant, message bubbles, a dialog that sends one text to every group, and the feed screen of
 * the open group. The screen collects the model's GroupChatState and holds two local states: a
 * saveable draft and the message awaiting removal confirmation. User actions go to the model as
 * calls (send, remove, clearError, reloadFeed, sentSeen, sendToAll), and outcomes return only
 * through state fields such as sendOk, sendError and sentToAllCount, which LaunchedEffects react
 * to. The screen reads and writes these states through small private helpers.
 */
package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.GroupChatItem
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.core.design.Surface
import ru.pelvovan.app.data.remote.GroupChatMessage
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Paper
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SendSquare
// Today's messages show the time only, older ones the date.
fun chatListTime(value: String?): String {
    // Null, empty or whitespace-only timestamps give an empty string, which makes ChatListRow drop
    // its time label entirely.
    if (value.isNullOrBlank()) return ""
    // The decision compares only the calendar day from poolDate with today(), so the clock time of
    // the message plays no part in it.
    return if (poolDate(value) == today()) formatTime(value) else formatDate(value)
}

@Composable
fun ChatListRow(
    title: String,
    subtitle: String,
    avatar: String,
    avatarColor: Color,
    time: String,
    unread: Int,
    onClick: () -> Unit,
) {
    // Layout is avatar circle, a 12dp gap, then a weighted column that takes all remaining width,
    // so long titles and previews ellipsize instead of pushing the time or badge off screen.
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(gap = 4.dp, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 44dp circle filled with avatarColor; the avatar string is drawn centred and is not
        // truncated here, so callers pass a short string such as one letter.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(avatarColor),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = avatar,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any unread count above zero bolds the title and colours the time magenta, so the
                // row stands out until the count returns to 0.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Ink,
                    fontSize = 15.5.sp,
                    fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.SemiBold,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // With a blank time both the spacer and the label are skipped, so the title takes
                // the whole first line.
                if (time.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = time,
                        color = if (unread > 0) Magenta else Neutral700,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The preview may wrap to two lines before ellipsizing, unlike the single-line
                // title.
                Text(
                    text = subtitle,
                    modifier = Modifier.weight(1f),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Negative or zero counts show no badge at all.
                if (unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    // widthIn(min = 22dp) plus a fixed 22dp height keeps a one-digit badge a
                    // circle and lets longer text stretch it into a pill.
                    Box(
                        modifier = Modifier
                            .widthIn(min = 22.dp)
                            .height(22.dp)
                            .clip(CircleShape)
                            .background(Magenta)
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 are capped in display: 5 shows "5", 150 shows "99+".
                        Text(
                            text = if (unread > 99) "99+" else unread.toString(),
                            color = Color.White,
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 13.sp,
                        )
                    }
                }
            }
        }
    }
}

// Row for a group chat: title from the label or group name, preview from the last message
// or a prompt listing the kids, and the first letter of the group name as the avatar.
@Composable
fun GroupChatRow(item: GroupChatItem, onOpen: () -> Unit) {
    // A blank last body counts as no message, so the row falls back to the invitation text.
    val lastBody = item.lastBody?.takeIf { it.isNotBlank() }
    // A blank label is treated as missing, and the title is then built from groupName.
    val title = item.label?.takeIf { it.isNotBlank() } ?: "Группа «${item.groupName}»"
    val preview = if (lastBody != null) {
        // listOfNotNull drops a missing or blank author, e.g. author "Анна" and body "Привет" give
        // "Анна: Привет", while a blank author gives just "Привет".
        listOfNotNull(item.lastAuthor?.takeIf { it.isNotBlank() }, lastBody).joinToString(": ")
    } else {
        // Without messages the invitation names the kids when the list has any, e.g. ["Маша",
        // "Петя"] yields "…где Маша, Петя. Напишите первым".
        if (item.kids.isNotEmpty()) "Чат группы, где ${item.kids.joinToString(", ")}. Напишите первым"
        else "Чат тренера и родителей группы. Напишите первым"
    }
    // Takes the first character after trimming, uppercased; an empty or all-space groupName falls
    // back to "Г".
    val initial = item.groupName.trim().take(1).uppercase().ifBlank { "Г" }
    // GroupColor serves here as the avatar background, in addition to its use for author names in
    // GroupBubble.
    ChatListRow(title, preview, initial, GroupColor, chatListTime(item.lastAt), item.unread, onOpen)
}

// Author-name colour for group members who are not parents.
private val GroupColor = Color(0xFF00897B)

/**
 * Reads the current draft text from the screen's saveable state.
 */
private fun groupChatScreenInput(state: MutableState<String>): String {
    return state.value
}
/**
 * Returns the message chosen by long press, or null when no removal dialog should show.
 */
private fun groupChatScreenMessage(state: MutableState<GroupChatMessage?>): GroupChatMessage? {
    return state.value
}
/**
 * Called on every keystroke in the screen's input field.
 */
private fun onGroupChatInputChanged(
    model: GroupChatViewModel,
    input: MutableState<String>,
    state: State<GroupChatState>,
    value: String,
) {
    setGroupChatScreenInput(input, value)
    // Typing clears a visible send error, and clearError is called only while an error is present
    // rather than on every keystroke.
    if (groupChatScreenState(state).sendError != null) model.clearError()
}

private fun sendGroupChatMessage(model: GroupChatViewModel, input: MutableState<String>) {
    // Sends the draft as it stands; the field is not cleared here but only once the model reports
    // sendOk.
    model.send(groupChatScreenInput(input))
}

private fun removeGroupChatMessage(
    model: GroupChatViewModel,
    message: GroupChatMessage,
    actionMessage: MutableState<GroupChatMessage?>,
) {
    // The removal is handed to the model and the dialog closes immediately; this function does not
    // wait for the removal to complete.
    model.remove(message.id)
    setGroupChatScreenMessage(actionMessage, null)
}

@Composable
private fun groupChatMessageActions(
    model: GroupChatViewModel,
    message: GroupChatMessage,
    actionMessage: MutableState<GroupChatMessage?>,
) {
    // Two actions: Cancel only clears actionMessage, while Remove deletes and then clears it.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ){
        PoolButton(
            text = "Отмена",
            onClick = { setGroupChatScreenMessage(actionMessage, null) },
            variant = PoolButtonVariant.Ghost
        )
        PoolButton(text = "Убрать", onClick = { removeGroupChatMessage(model, message, actionMessage) })
    }
}

@Composable
internal fun GroupBubble(message: GroupChatMessage, onLongPress: () -> Unit) {
    // The mine flag drives alignment, background colour and whether the author line shows.
    val mine = message.mine
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // fillMaxWidth(0.84f) caps the bubble at 84% of the row, and wrapContentWidth then shrinks
        // it to its content and pins it to the right for own messages and to the left for others.
        Column(
            Modifier
                .fillMaxWidth(0.84f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(PoolCorner))
                .background(if (mine) Cyan100 else Surface)
                .combinedClickable(onClick = {}, onLongClick = onLongPress)
                .padding(12.dp, 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The author line shows only on other people's messages.
            if (!mine) {
                // Coach and staff get a role suffix; anyone else gets their kids' names, e.g.
                // "Ольга" with kids ["Маша"] becomes "Ольга · Маша", and no kids means no suffix.
                val role = when (message.authorRole) {
                    "coach" -> " · тренер"
                    "staff" -> " · администрация"
                    else -> if (message.kids.isEmpty()) "" else " · ${message.kids.joinToString(", ")}"
                }
                // Only the "parent" role is drawn in Cyan700; every other role, including unknown
                // ones, uses GroupColor.
                Text(
                    text = message.authorName + role,
                    color = if (message.authorRole == "parent") Cyan700 else GroupColor,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 16.sp,
                )
            }
            // Optional context line; null or blank values are skipped.
            message.context?.takeIf { it.isNotBlank() }?.let { context ->
                Text(text = context, color = Neutral700, fontSize = 12.sp, lineHeight = 16.sp)
            }
            // The body has no maxLines, so long messages grow the bubble vertically.
            Text(
                text = message.body,
                color = Ink,
                fontSize = 15.sp,
                lineHeight = 20.sp,
            )
            // The timestamp sits at the bubble's end edge even though the column itself aligns its
            // children to the start.
            Text(
                text = savedWhen(message.createdAt),
                modifier = Modifier.align(Alignment.End),
                color = Neutral700,
                fontSize = 11.5.sp,
                lineHeight = 14.sp,
            )
        }
    }
}

@Composable
fun WriteAllGroupsDialog(viewModel: GroupChatViewModel, state: GroupChatState, onClose: () -> Unit) {
    // The draft lives only in remember, so it is lost when the dialog leaves composition and is
    // not saved across configuration changes.
    var text by remember { mutableStateOf("") }
    // Clear the input and close once the message has gone out to all groups.
    LaunchedEffect(state.sentToAllCount) { if (state.sentToAllCount != null) { text = ""; onClose() } }
    // The title depends only on the group count: two or more groups give "Всем группам", and one
    // or zero give "Группе".
    val label = if (state.groups.size > 1) "Всем группам" else "Группе"
    // Each group appears by its non-blank label or by its quoted groupName, separated by "; ".
    val list = state.groups.joinToString("; ") { c -> c.label?.takeIf { it.isNotBlank() } ?: "«${c.groupName}»" }
    // Tapping outside or pressing back does nothing while a send is in flight; the Cancel button,
    // by contrast, always calls onClose.
    PoolDialog(
        title = label,
        onDismiss = { if (!state.sending) onClose() },
        content = {
            Text(
                "Сообщение уйдёт в чат каждой группы: $list. Родители получат уведомление и смогут ответить в чате своей группы.",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(10.dp))
            PoolField(
                text, { text = it }, placeholder = "Например: в субботу тренировок не будет",
                singleLine = false, minLines = 3,
            )
            state.sendError?.let { Text(it, color = Magenta, fontSize = 13.sp, lineHeight = 17.sp) }
        },
        actions = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Unlike onDismiss, Cancel is not gated on state.sending.
                PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Ghost)
                // Sending is possible only with non-blank text and no send in progress, which also
                // blocks a second tap during the request.
                PoolButton(
                    "Отправить", onClick = { viewModel.sendToAll(text) },
                    enabled = text.isNotBlank() && !state.sending,
                )
            }
        },
    )
}

/**
 * Takes a snapshot of the collected state; reading value inside a composable subscribes it to
 * recomposition.
 */
private fun groupChatScreenState(state: State<GroupChatState>): GroupChatState {
    return state.value
}

/**
 * Writes the draft; callers use this to clear it after a send as well as on each keystroke.
 */
private fun setGroupChatScreenInput(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Sets or clears the message whose removal dialog is shown; null hides the dialog.
 */
private fun setGroupChatScreenMessage(state: MutableState<GroupChatMessage?>, value: GroupChatMessage?) {
    state.value = value
}

/**
 * Лента открытой группы ([GroupChatState.openId]): сообщения, поле ввода и удаление сообщения
 * по долгому нажатию.
 */
@Composable
fun GroupChatScreen(model: GroupChatViewModel, onBack: () -> Unit) {
    // Lifecycle-aware collection stops collecting while the screen is below the started state.
    val state = model.state.collectAsStateWithLifecycle()
    // The draft survives configuration changes through rememberSaveable, whereas actionMessage
    // does not.
    val input = rememberSaveable { mutableStateOf("") }
    val actionMessage = remember { mutableStateOf<GroupChatMessage?>(null) }
    val listState = rememberLazyListState()
    // now is read once per composition, and all branches below use this single snapshot.
    val now = groupChatScreenState(state)

    PoolBackHandler(onBack = onBack)
    // ChatKeepsLastVisible receives the message count so it can react when messages are added.
    ChatKeepsLastVisible(listState, now.openItems.size)

    // Новые — снизу: после загрузки ленты показываем последнее сообщение.
    LaunchedEffect(now.openItems.size) {
        // The leading spacer item sits at index 0, so message i is at index i + 1 and index size
        // is the last message; e.g. with 5 messages it scrolls to index 5.
        if (now.openItems.isNotEmpty()) listState.scrollToItem(now.openItems.size)
    }

    // Отправлено — очищаем поле и сбрасываем разовый флаг.
    LaunchedEffect(now.sendOk) {
        // Calling sentSeen resets sendOk, which lets the effect fire again on the next successful
        // send.
        if (now.sendOk) {
            setGroupChatScreenInput(input, "")
            model.sentSeen()
        }
    }

    // Opening the removal dialog depends only on actionMessage being non-null; GroupBubble's long
    // press sets it.
    groupChatScreenMessage(actionMessage)?.let { message ->
        PoolDialog(
            title = "Убрать сообщение?",
            onDismiss = { setGroupChatScreenMessage(actionMessage, null) },
            actions = { groupChatMessageActions(model, message, actionMessage) },
        ) {
            ComposableSingletonsGroupChatKt.dialogWarningContent(this)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            // openGroup may be null, so the title falls back from label, to "Группа «name»", to
            // "Чат группы", and the subtitle is omitted when there is no coach name.
            val info = now.openGroup
            ScreenHeader(
                title = info?.label?.takeIf { it.isNotBlank() } ?: info?.name?.let { "Группа «$it»" } ?: "Чат группы",
                subtitle = info?.coachName?.let { "тренер $it" },
                onBack = onBack,
            )
        }
        // weight(1f) lets the feed take the space between the header and the input bar, keeping
        // the input pinned at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
        ) {
            item(content = ComposableSingletonsGroupChatKt.smallSpacerItem)
            // The loading placeholder appears only when nothing is loaded yet; a reload with
            // existing messages keeps showing them.
            if (now.openLoading && now.openItems.isEmpty()) item(content = ComposableSingletonsGroupChatKt.loadingItem)
            // After loading with no messages, a feedError shows the error state with a retry
            // through reloadFeed; otherwise the empty-chat invitation shows.
            if (!now.openLoading && now.openItems.isEmpty()) {
                now.feedError?.let { error ->
                    item { ErrorState("Чат группы не открылся", error, { model.reloadFeed() }) }
                } ?: item {
                    EmptyState("Пока тишина", "Напишите первым — сообщение увидят тренер и родители группы.")
                }
            }
            // Keying by id keeps each bubble's identity stable when messages are added or removed;
            // Compose's LazyColumn rejects duplicate keys, so ids must be unique within the feed.
            items(now.openItems, key = { it.id }) { message ->
                GroupBubble(message) { setGroupChatScreenMessage(actionMessage, message) }
                // The 8dp spacer is part of each message's item, so it scrolls and disappears
                // together with its bubble.
                Spacer(Modifier.height(8.dp))
            }
            item(content = ComposableSingletonsGroupChatKt.mediumSpacerItem)
        }
        // The Paper background separates the input bar from the feed above it.
        Column(Modifier.fillMaxWidth().background(Paper)) {
            // The send error sits above the field and clears once the user types, through
            // onGroupChatInputChanged.
            now.sendError?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = PoolScreenPadding).padding(top = 8.dp),
                    color = Magenta700,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = PoolScreenPadding, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field is disabled while a send is in flight, so the draft cannot change
                // between sending and the sendOk reset.
                PoolField(
                    value = groupChatScreenInput(input),
                    onValueChange = { onGroupChatInputChanged(model, input, state, it) },
                    placeholder = "Написать в чат группы…",
                    enabled = !now.sending,
                    modifier = Modifier.weight(1f),
                    singleLine = false,
                )
                // The send square follows the same rule as the dialog's button: non-blank draft
                // and no send in progress.
                SendSquare(
                    onClick = { sendGroupChatMessage(model, input) },
                    enabled = groupChatScreenInput(input).isNotBlank() && !now.sending,
                )
            }
        }
    }
}

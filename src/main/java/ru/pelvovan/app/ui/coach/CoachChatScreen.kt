/*
 * Renders a coach's chat area in Compose: a hub of channels plus screens for parents'
 * conversations, the administration, fellow coaches, support and group chats. CoachChatScreen
 * collects CoachViewModel state and keeps the current channel in a saveable `part`. Each channel
 * screen reads its own slice of the shared CoachState and calls view-model methods to load, open,
 * send and close. Parent, staff and peer conversations all go through ChatPane, which owns the
 * input text, the scroll position and the handshake that clears the field after a send. The bubble
 * composables draw single messages.
 */
package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCorner
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.containsFolded
import ru.pelvovan.app.core.design.ownMessageTicks
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.savedWhen
import ru.pelvovan.app.data.remote.ChatCoachRow
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatPeerMessage
import ru.pelvovan.app.data.remote.ChatPeerRow
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.common.CoachGroupChats
import ru.pelvovan.app.ui.common.GroupChatViewModel
import ru.pelvovan.app.ui.common.OwnSupportScreen
import ru.pelvovan.app.ui.common.OwnSupportViewModel
import ru.pelvovan.app.ui.common.TeamRoomRow
import ru.pelvovan.app.ui.common.TeamRoomScreen

/**
 * Чаты тренера: хаб и каналы — родители учеников, администратор, коллеги (общий чат и лично),
 * техподдержка, чаты групп. [initialPart] — с какого канала открыть.
 */
@Composable
fun CoachChatScreen(
    viewModel: CoachViewModel,
    onBack: () -> Unit,
    initialPart: CoachChatPart = CoachChatPart.Hub,
) {
    // Collected with the lifecycle, so every new state emission recomposes whichever channel is
    // currently shown.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // initialPart only seeds the value. After that, `part` changes only through the hub callback
    // and toHub, and rememberSaveable keeps it across configuration changes.
    var part by rememberSaveable { mutableStateOf(initialPart) }
    // Из канала, открытого сразу, «назад» уходит из чатов; из открытого с хаба — в хаб.
    val toHub = { if (initialPart == CoachChatPart.Hub) part = CoachChatPart.Hub else onBack() }
    // Runs once when the screen enters composition, whatever the initial channel is. The hub and
    // the parents list both depend on state.chats being loaded.
    LaunchedEffect(Unit) { viewModel.loadChats() }
    when (part) {
        // The hub receives the outer onBack, so back from the hub leaves the chats. Its part
        // callback replaces `part` directly.
        CoachChatPart.Hub -> CoachChatHub(state, viewModel, onBack) { part = it }
        CoachChatPart.Parents -> {
            // The branch is re-chosen on every recomposition from state.chatOpen, so the list
            // appears again once the model clears the open conversation. The empty onClose leaves
            // `part` at Parents.
            if (state.chatOpen != null) CoachChildChat(viewModel) {}
            else CoachChatParents(state, viewModel, toHub)
        }
        // Staff and coach channels get toHub. Their own back handlers then lead to the hub or out,
        // depending on how the channel was entered.
        CoachChatPart.Admin -> CoachStaffChat(state, viewModel, toHub)
        CoachChatPart.Coaches -> CoachChatCoaches(state, viewModel, toHub)
        // The support and group screens are given a back handler here, pointing at toHub.
        CoachChatPart.Support -> {
            PoolBackHandler(onBack = toHub)
            // The support view model is built through poolViewModel from a factory that receives
            // `it.api`.
            OwnSupportScreen(poolViewModel { OwnSupportViewModel(it.api) }, toHub)
        }
        CoachChatPart.Groups -> {
            PoolBackHandler(onBack = toHub)
            // mine = true is passed to the group chat view model, which builds it from the same
            // api.
            CoachGroupChats(poolViewModel { GroupChatViewModel(it.api, mine = true) }, toHub)
        }
    }
    // Placed after the `when`, so a toast from state.message can appear over any channel.
    // viewModel::clearMessage dismisses it.
    PoolToastHost(state.message, viewModel::clearMessage)
}

@Composable
private fun CoachChatHub(state: CoachState, viewModel: CoachViewModel, onBack: () -> Unit, onPart: (CoachChatPart) -> Unit) {
    // Only parent conversations that have messages waiting for a reply (waiting > 0) are listed
    // under the hub's fixed rows.
    val waiting = state.chats.filter { it.waiting > 0 }
    // Открытая с хаба переписка показывается в канале родителей.
    LaunchedEffect(state.chatOpen) { if (state.chatOpen != null) onPart(CoachChatPart.Parents) }
    // Pull-to-refresh reloads the same chat list as the screen's initial load, with the spinner
    // driven by refreshingChats.
    PoolRefreshBox(state.refreshingChats, viewModel::loadChats) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Чаты", "родители, администратор, коллеги", onBack)
                }
            }
            // The badge counts parent messages awaiting a reply (chatsWaiting), not unread
            // messages.
            item { HubRow("Родители учеников", "Вопросы родителей детей из ваших групп", state.chatsWaiting) { onPart(CoachChatPart.Parents) } }
            item {
                // The model is asked to open the staff chat before the channel switches.
                // CoachStaffChat also calls openStaffChat on entry when state.staffOpen is false.
                HubRow("Администратор", "Деньги, справки, расписание — напрямую администрации", state.staffUnread) {
                    viewModel.openStaffChat()
                    onPart(CoachChatPart.Admin)
                }
            }
            item { HubRow("Тренеры", "Общий чат тренеров и личные сообщения коллегам", state.coachesUnread) { onPart(CoachChatPart.Coaches) } }
            // Group chats and support always pass 0, so these two rows never show a badge.
            item { HubRow("Чаты групп", "Объявления родителям всей группы", 0) { onPart(CoachChatPart.Groups) } }
            item { HubRow("Техподдержка", "Если что-то не работает в приложении", 0) { onPart(CoachChatPart.Support) } }
            // The waiting section is added only when something waits. It follows the five fixed
            // channel rows.
            if (waiting.isNotEmpty()) {
                item(content = ComposableSingletonsCoachChatScreenKt.waitingSectionSpacer)
                item(content = ComposableSingletonsCoachChatScreenKt.waitingReplyKicker)
                // Items are keyed by athleteId. LazyColumn rejects duplicate keys, so each athlete
                // must occur at most once in state.chats.
                items(
                    count = waiting.size,
                    key = CoachChatHubItemsKey({ (it as ChatCoachRow).athleteId }, waiting),
                    contentType = CoachChatHubItemsContentType(CoachChatHubItemsNullContentType, waiting),
                ) { i -> CoachChatHubItemContent(waiting, viewModel)(this, i) }
            }
            // The bottom spacer is added in every case, after the waiting section if there is one.
            item(content = ComposableSingletonsCoachChatScreenKt.bottomSpacerItem)
        }
    }
}

@Composable
private fun HubRow(title: String, subtitle: String, unread: Int, onOpen: () -> Unit) {
    // poolBlock makes the whole block the click target, not only the title.
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, which pushes the tag to the
            // right edge.
            Text(title, Modifier.weight(1f), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            // Zero or negative counts show no tag.
            if (unread > 0) Tag("новых: $unread", RowStatus.Wait)
        }
        Text(subtitle, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

/** Родители: ждущие ответа сверху, недавние ниже; поиск по фамилии ребёнка, родителя или группе. */
@Composable
private fun CoachChatParents(state: CoachState, viewModel: CoachViewModel, onBack: () -> Unit) {
    // Back here goes wherever the caller's onBack leads: to the hub, or out when Parents was the
    // initial channel.
    PoolBackHandler(onBack = onBack)
    // The search text survives configuration changes. It filters only on the client, so typing
    // triggers no reload.
    var query by rememberSaveable { mutableStateOf("") }
    // A blank query keeps every row. Otherwise the trimmed query is matched with containsFolded
    // against the child's full name, the parent name and the group name, with null names treated
    // as empty. Example: " Ив " is matched as "Ив".
    val found = state.chats.filter { row ->
        query.isBlank() || row.athleteFullName.containsFolded(query.trim()) ||
            row.parentName.orEmpty().containsFolded(query.trim()) || row.groupName.orEmpty().containsFolded(query.trim())
    }
    // The search result is split by waiting count: rows with waiting > 0 go to the top section and
    // rows with waiting == 0 go to the recent section.
    val waiting = found.filter { it.waiting > 0 }
    val recent = found.filter { it.waiting == 0 }
    PoolRefreshBox(state.refreshingChats, viewModel::loadChats) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Родители учеников", onBack = onBack)
                    PoolField(query, { query = it }, placeholder = "Фамилия ребёнка, родителя или группа")
                }
            }
            when {
                // Branch order matters. The loading, error and "no pupils" states appear only
                // while state.chats is empty, so a list that is already loaded stays visible
                // during a refresh or after a failed reload. "Nobody found" applies only when the
                // search filtered out every row.
                state.chats.isEmpty() && state.refreshingChats -> item(content = ComposableSingletonsCoachChatScreenKt.chatsLoadingItem)
                state.chats.isEmpty() && state.chatsFailed -> item {
                    // If the model gave no error text, the default message is shown. Retry reloads
                    // the whole chat list.
                    ErrorLine(state.chatsError ?: "Чаты не загрузились", viewModel::loadChats)
                }
                state.chats.isEmpty() -> item(content = ComposableSingletonsCoachChatScreenKt.noPupilsEmptyState)
                found.isEmpty() -> item(content = ComposableSingletonsCoachChatScreenKt.nobodyFoundEmptyState)
                else -> {
                    if (waiting.isNotEmpty()) {
                        item(content = ComposableSingletonsCoachChatScreenKt.waitingReplyKicker)
                        // Each row passes itself to viewModel.openChat. The rows are keyed by
                        // athleteId, like the hub's waiting list.
                        items(waiting.size, { waiting[it].athleteId }) { i -> ChatQueueRow(waiting[i]) { viewModel.openChat(waiting[i]) } }
                        // The spacer separating the waiting and recent sections is emitted only
                        // together with the waiting section.
                        item(content = ComposableSingletonsCoachChatScreenKt.waitingSectionSpacer)
                    }
                    if (recent.isNotEmpty()) {
                        item(content = ComposableSingletonsCoachChatScreenKt.recentChatsKicker)
                        items(recent.size, { recent[it].athleteId }) { i -> ChatQueueRow(recent[i]) { viewModel.openChat(recent[i]) } }
                    }
                }
            }
            // The bottom spacer is always appended, whichever state branch was taken.
            item(content = ComposableSingletonsCoachChatScreenKt.bottomSpacerItem)
        }
    }
}

/** Переписка с родителем ученика (открытый [CoachState.chatOpen]); [onClose] — после закрытия. */
@Composable
fun CoachChildChat(viewModel: CoachViewModel, onClose: () -> Unit) {
    // Collects state itself instead of taking it as a parameter, so it reacts directly to chatOpen
    // turning null.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val row = state.chatOpen
    // The model is closed first, then the caller is told.
    val close = { viewModel.closeChat(); onClose() }
    // With no open conversation, onClose runs once and nothing else is drawn. This covers the
    // model closing the conversation on its own.
    if (row == null) {
        // Переписку закрыли в модели — закрываем и экран.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // Holds the handoff awaiting confirmation, and a non-null value shows the dialog. It uses
    // plain remember, so a pending dialog is lost on configuration change.
    val forwarding = remember { mutableStateOf<HandoffAsk?>(null) }
    // Typed as List<Any?> for the item key and content-type helpers. The key lambda casts each
    // element back to ChatMessage to read its id.
    val messages: List<Any?> = state.chatMessages
    // The subtitle joins a non-blank parent name and the group name with " · ". When both are
    // missing, the empty result becomes null, so no subtitle is drawn. Retry reopens the same row.
    ChatPane(
        title = row.athleteFullName,
        subtitle = listOfNotNull(row.parentName?.takeIf { it.isNotBlank() }, row.groupName).joinToString(" · ").ifBlank { null },
        onBack = close,
        loading = state.chatLoading,
        failed = state.chatFailed,
        error = state.chatError,
        onRetry = { viewModel.openChat(row) },
        count = messages.size,
        sending = state.chatSending,
        sent = state.chatSent,
        onSentSeen = viewModel::chatSentSeen,
        onSend = viewModel::sendChat,
        note = "Ответ уходит прямо родителю. Деньги и справки можно передать администратору.",
    ) {
        // Messages are keyed by ChatMessage.id, so ids within one conversation must be unique.
        items(
            count = messages.size,
            key = CoachChatBranchItemsKey({ (it as ChatMessage).id }, messages),
            contentType = CoachChatBranchItemsContentType(CoachChatBranchItemsNullContentType, messages),
        ) { i -> CoachChatBranchItemContent(messages, row, viewModel, forwarding)(this, i) }
    }
    // Any target other than Handoff.Admin gets the support wording. "Передать" calls handOff and
    // then clears the ask. Cancel and dismiss only clear it, and no handoff happens.
    forwarding.value?.let { ask ->
        val toAdmin = ask.target == Handoff.Admin
        PoolDialog(
            title = if (toAdmin) "Передать администратору?" else "Передать в поддержку?",
            onDismiss = { forwarding.value = null },
            actions = {
                PoolButton("Отмена", { forwarding.value = null }, PoolButtonVariant.Secondary)
                PoolButton("Передать", { viewModel.handOff(ask.message, ask.target); forwarding.value = null })
            },
        ) {
            // The quoted body lets the coach confirm which message is being handed off.
            Text("«${ask.message.body}»", color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
            Text(
                if (toAdmin) "Администратор ответит родителю сам — вопрос уйдёт из ваших ждущих."
                else "Поддержка разберётся с приложением и ответит родителю.",
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
        }
    }
}

/** Переписка с администрацией бассейна. */
@Composable
private fun CoachStaffChat(state: CoachState, viewModel: CoachViewModel, onBack: () -> Unit) {
    // Reads state.staffOpen when the effect starts and opens the chat only if it is not already
    // open. This covers entry both via the hub row, which already opened it, and as the initial
    // channel.
    LaunchedEffect(Unit) { if (!state.staffOpen) viewModel.openStaffChat() }
    // The staff chat is closed in the model first, then navigation goes back through the given
    // onBack.
    val close = { viewModel.closeStaffChat(); onBack() }
    val messages = state.staffMessages
    ChatPane(
        title = "Администратор",
        subtitle = "видят администраторы и владелец",
        onBack = close,
        loading = state.staffLoading,
        failed = state.staffFailed,
        error = state.staffError,
        onRetry = viewModel::openStaffChat,
        count = messages.size,
        sending = state.staffSending,
        sent = state.staffSent,
        onSentSeen = viewModel::staffSentSeen,
        onSend = viewModel::sendStaff,
        note = if (state.staffCleared) "Прежняя переписка убрана у вас с экрана." else null,
    ) {
        // The key is the message id. A blank id falls back to its position, so a blank id at index
        // 3 gets "m3"; such keys move when messages are inserted before it.
        items(messages.size, { messages[it].id.ifBlank { "m$it" } }) { i ->
            val message = messages[i]
            // The bitmap is null when there is no attachment or it is not cached yet in
            // staffImages. StaffBubble requests the missing image through loadStaffImage.
            val bitmap = message.attachmentId?.let { state.staffImages[it] }
            StaffBubble(message, bitmap, viewModel::loadStaffImage)
        }
    }
}

/** Коллеги: общий чат тренеров и личные сообщения. */
@Composable
private fun CoachChatCoaches(state: CoachState, viewModel: CoachViewModel, onBack: () -> Unit) {
    // Three views, checked in order: an open team room wins, then an open personal chat, then the
    // list of coaches.
    val team = state.team
    // The room's back goes to closeTeamChat rather than leaving the channel, so it returns to this
    // list.
    if (team.open) {
        TeamRoomScreen(
            room = team,
            intro = "Подмены, расписание, инвентарь — видят все тренеры, администраторы и владелец.",
            onBack = viewModel::closeTeamChat,
            onRetry = viewModel::retryTeamChat,
            onSend = viewModel::sendTeam,
            onSentSeen = viewModel::teamSentSeen,
            onClear = viewModel::clearTeamChat,
        )
        return
    }
    // A peer chat opened from the list replaces it. ChatPane's back handler there calls closePeer.
    val peer = state.peerOpen
    if (peer != null) {
        CoachPeerChat(state, peer, viewModel)
        return
    }
    // The back handler is registered only for the list view. The room and peer views return early,
    // before this line.
    PoolBackHandler(onBack = onBack)
    // The early returns above take this effect out of composition, so peers are reloaded each time
    // the list view reappears.
    LaunchedEffect(Unit) { viewModel.loadPeers() }
    val peers: List<Any?> = state.peers
    // remember(viewModel) keeps one refresh action instance across recompositions for the same
    // view model.
    PoolRefreshBox(state.peersLoading, remember(viewModel) { CoachChatCoachesLoadPeersAction(viewModel) }) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) { ScreenHeader("Тренеры", onBack = onBack) }
            }
            // The team room row shows teamUnread. Its open action is remembered per view model,
            // like the refresh action.
            item { TeamRoomRow(state.teamUnread, remember(viewModel) { CoachChatCoachesOpenTeamChatAction(viewModel) }) }
            item(content = ComposableSingletonsCoachChatScreenKt.peersSectionSpacer)
            item(content = ComposableSingletonsCoachChatScreenKt.writeToCoachKicker)
            item(content = ComposableSingletonsCoachChatScreenKt.privateChatNote)
            // Same branch order as the parents list: the loading, error and empty states show only
            // while the peer list is empty.
            when {
                peers.isEmpty() && state.peersLoading -> item(content = ComposableSingletonsCoachChatScreenKt.peersLoadingItem)
                peers.isEmpty() && state.peersFailed -> item {
                    ErrorLine(state.peersError ?: "Список не загрузился", viewModel::loadPeers)
                }
                // Reached only when loading finished without error and returned no other coaches.
                peers.isEmpty() -> item(content = ComposableSingletonsCoachChatScreenKt.noOtherCoachesEmptyState)
                else -> items(
                    count = peers.size,
                    key = CoachChatCoachesItemsKey({ (it as ChatPeerRow).coachId }, peers),
                    contentType = CoachChatCoachesItemsContentType(CoachChatCoachesItemsNullContentType, peers),
                ) { i -> CoachChatCoachesItemContent(peers, viewModel)(this, i) }
            }
            // The bottom spacer closes the list in every branch.
            item(content = ComposableSingletonsCoachChatScreenKt.bottomSpacerItem)
        }
    }
}

@Composable
private fun CoachPeerChat(state: CoachState, peer: ChatPeerRow, viewModel: CoachViewModel) {
    // The peer chat uses the peer slice of the same CoachState. The row itself supplies the title
    // and write permission.
    val messages = state.peerMessages
    // Back and the header's back both call closePeer, which returns to the coaches list instead of
    // leaving the channel. Retry reopens the same peer.
    ChatPane(
        title = peer.title,
        subtitle = "лично",
        onBack = viewModel::closePeer,
        loading = state.peerLoading,
        failed = state.peerFailed,
        error = state.peerError,
        onRetry = { viewModel.openPeer(peer) },
        count = messages.size,
        sending = state.peerSending,
        sent = state.peerSent,
        onSentSeen = viewModel::peerSentSeen,
        onSend = viewModel::sendPeer,
        canWrite = peer.canWrite,
        note = "Переписку видите только вы двое — администрация её не читает.",
    ) {
        // No key is given, so items are identified by position. Each incoming bubble is labelled
        // with the peer's title.
        items(messages.size) { i -> PeerBubble(messages[i], peer.title) }
    }
}

/**
 * Общий вид переписки: шапка, сообщения (новые снизу) и строка ввода. Поле очищается, когда
 * модель сообщает, что сообщение ушло ([sent]).
 */
@Composable
private fun ChatPane(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    loading: Boolean,
    failed: Boolean,
    error: String?,
    onRetry: () -> Unit,
    count: Int,
    sending: Boolean,
    sent: Boolean,
    onSentSeen: () -> Unit,
    onSend: (String) -> Unit,
    canWrite: Boolean = true,
    note: String? = null,
    messages: LazyListScope.() -> Unit,
) {
    // Back follows the caller's onBack, the same action as the header's back button.
    PoolBackHandler(onBack = onBack)
    // The draft survives configuration changes. It is cleared only through the sent handshake
    // below.
    var text by rememberSaveable { mutableStateOf("") }
    val list = rememberLazyListState()
    // Item indices: header 0, top spacer 1, messages 2..count+1, bottom spacer count+2. So index
    // count+1 is the last message. Example: count = 3 scrolls to index 4, the third message. This
    // relies on `messages` emitting exactly count items.
    LaunchedEffect(count) { if (count > 0) list.scrollToItem(count + 1) }
    // Receives the same last-message index as the scroll above.
    ChatKeepsLastVisible(list, count + 1)
    // Reruns only when `sent` changes. onSentSeen must reset the flag so that the next successful
    // send flips it to true again and clears the field.
    LaunchedEffect(sent) { if (sent) { text = ""; onSentSeen() } }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height left above the input row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(title, subtitle, onBack)
                    note?.let { Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp) }
                }
            }
            when {
                // These placeholders show only when there are no messages. Once messages exist,
                // they stay on screen while reloading or after a failed reload.
                count == 0 && loading -> item(content = ComposableSingletonsCoachChatScreenKt.messagesLoadingItem)
                count == 0 && failed -> item { ErrorLine(error ?: "Переписка не загрузилась", onRetry) }
                count == 0 -> item {
                    Text(
                        "Сообщений пока нет.",
                        Modifier.padding(horizontal = PoolScreenPadding, vertical = 16.dp),
                        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                }
                else -> {
                    item(content = ComposableSingletonsCoachChatScreenKt.messagesTopSpacer)
                    // The caller's items sit between the two spacers, which keeps the index
                    // arithmetic above correct.
                    messages()
                    item(content = ComposableSingletonsCoachChatScreenKt.messagesBottomSpacer)
                }
            }
        }
        // The input area is hidden only when loading failed and nothing is shown. Then the retry
        // button is the only action.
        if (!failed || count > 0) {
            // With messages on screen, an error appears as a red line above the input instead of
            // replacing the list.
            if (error != null && count > 0) {
                Text(error, Modifier.padding(horizontal = PoolScreenPadding), color = Magenta700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            if (canWrite) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Input is cut to 2000 characters, so pasted longer text is truncated. The
                    // field is disabled while a send is in flight.
                    PoolField(
                        text, { text = it.take(2000) }, placeholder = "Сообщение",
                        modifier = Modifier.weight(1f), singleLine = false, maxLines = 5, enabled = !sending,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Sends the text as typed, untrimmed. The field is kept until the model
                    // reports the message as sent, so nothing is lost if the send fails.
                    PoolButton("Отправить", { onSend(text) }, enabled = text.isNotBlank() && !sending)
                }
            } else {
                // Shown instead of the input when canWrite is false. Only CoachPeerChat passes a
                // value for it.
                Text(
                    "Писать сюда сейчас нельзя.",
                    Modifier.padding(horizontal = PoolScreenPadding, vertical = 12.dp),
                    color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                )
            }
        }
    }
}

@Composable
private fun ErrorLine(text: String, onRetry: () -> Unit) {
    // Used for failed list and conversation loads. The red text sits above a compact retry button.
    Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 16.dp)) {
        Text(text, color = Magenta700, fontSize = 14.sp, lineHeight = 19.sp)
        PoolButton("Повторить", onRetry, PoolButtonVariant.Secondary, compact = true, modifier = Modifier.padding(top = 6.dp))
    }
}

/** Строка переписки с родителем: ребёнок, родитель и группа, последнее сообщение, сколько ждёт. */
@Composable
internal fun ChatQueueRow(row: ChatCoachRow, onOpen: () -> Unit) {
    // The whole block is clickable. The caller decides what opening a row does.
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.athleteFullName, Modifier.weight(1f), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            // The tag shows how many messages await a reply, only when that count is above zero.
            if (row.waiting > 0) Tag("ждёт ответа: ${row.waiting}", RowStatus.Wait)
        }
        // Blank or null parent and group names are dropped, so the line never starts or ends with
        // a separator.
        val who = listOfNotNull(row.parentName?.takeIf { it.isNotBlank() }, row.groupName?.takeIf { it.isNotBlank() })
        if (who.isNotEmpty()) Text(who.joinToString(" · "), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
        // Shown only for a non-blank last message, with its time appended when lastAt is present.
        // Example: "Ок" becomes "Ок · " plus the savedWhen text.
        row.lastBody?.takeIf { it.isNotBlank() }?.let { body ->
            Text(
                listOfNotNull(body, row.lastAt?.let { savedWhen(it) }).joinToString(" · "),
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 2,
            )
        }
    }
}

/** Строка коллеги: имя, последнее сообщение, непрочитанное. */
@Composable
internal fun PeerQueueRow(row: ChatPeerRow, onOpen: () -> Unit) {
    // Same block layout as ChatQueueRow, but the badge counts unread messages.
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.title, Modifier.weight(1f), color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
            if (row.unread > 0) Tag("новых: ${row.unread}", RowStatus.Wait)
        }
        // The "Вы: " prefix marks the coach's own last message. The time follows only when lastAt
        // is present.
        row.lastBody?.takeIf { it.isNotBlank() }?.let { body ->
            Text(
                (if (row.lastMine) "Вы: " else "") + body + (row.lastAt?.let { " · ${savedWhen(it)}" } ?: ""),
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 2,
            )
        }
    }
}

/** Пузырь переписки: свои справа, чужие слева. */
@Composable
private fun BubbleBox(mine: Boolean, content: @Composable () -> Unit) {
    // mine decides the side: own messages align to the end, others to the start.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        // The bubble is capped at 320 dp wide. Own messages get the Cyan100 background, others
        // Neutral100.
        Column(
            Modifier.widthIn(max = 320.dp)
                .clip(RoundedCornerShape(PoolCorner))
                .background(if (mine) Cyan100 else Neutral100)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) { content() }
    }
}

/**
 * Сообщение в переписке с родителем. Вопрос родителя можно отметить «понятно» или передать
 * администратору либо в поддержку, пока его никуда не передали.
 */
@Composable
internal fun Bubble(
    message: ChatMessage,
    parentName: String?,
    onAck: () -> Unit,
    onForwardAdmin: () -> Unit,
    onForwardSupport: () -> Unit,
) {
    // In the parent conversation the coach's replies carry fromStaff, so those are the
    // right-aligned "mine" bubbles.
    val mine = message.fromStaff
    BubbleBox(mine) {
        // The author falls back from authorName to the conversation's parentName, then to
        // "Родитель".
        if (!mine) {
            Text(
                message.authorName ?: parentName ?: "Родитель",
                color = Neutral700, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
            )
        }
        // An optional non-blank context line is drawn above the body.
        message.context?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        Text(message.body, color = Ink, fontSize = 15.sp, lineHeight = 20.sp)
        // Every bubble shows its time. Own messages also get ticks computed from readAt and
        // ackedAt.
        Text(
            buildAnnotatedString {
                append(savedWhen(message.createdAt))
                if (mine) append(ownMessageTicks(message.readAt, message.ackedAt))
            },
            color = Neutral700, fontSize = 12.sp, lineHeight = 16.sp,
        )
        // Actions appear only on parent messages. A forwarded message shows where it went instead:
        // "support" gives the support label, and any other value gives the administrator label.
        if (!mine) {
            if (message.forwardedAt != null) {
                Text(
                    if (message.forwardedTo == "support") "Передано в поддержку" else "Передано администратору",
                    color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
                )
            } else {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 4.dp)) {
                    // "Понятно" disappears once the message is acknowledged. Both handoff buttons
                    // remain until the message is forwarded.
                    if (message.ackedAt == null) PoolButton("Понятно", onAck, PoolButtonVariant.Secondary, compact = true)
                    PoolButton("Администратору", onForwardAdmin, PoolButtonVariant.Ghost, compact = true)
                    PoolButton("В поддержку", onForwardSupport, PoolButtonVariant.Ghost, compact = true)
                }
            }
        }
    }
}

/** Сообщение в переписке с администрацией; картинка подгружается по id вложения. */
@Composable
internal fun StaffBubble(message: ChatMessage, bitmap: ImageBitmap?, loadImage: (String) -> Unit) {
    // Сообщения администрации приходят с признаком fromStaff; свои — без него.
    val mine = !message.fromStaff
    // The attachment id is both the key of the load effect and the argument passed to loadImage.
    val attachment = message.attachmentId
    // The load is requested only while the bitmap is missing. When the image arrives, the effect
    // leaves composition. If it never arrives, no new request is made until the attachment changes
    // or the bubble re-enters composition.
    if (attachment != null && bitmap == null) LaunchedEffect(attachment) { loadImage(attachment) }
    BubbleBox(mine) {
        if (!mine) {
            Text(
                message.authorName ?: "Администратор",
                color = Neutral700, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp,
            )
        }
        // The image is bounded to 280 dp on both sides and fitted without cropping.
        if (bitmap != null) {
            Image(bitmap, null, Modifier.widthIn(max = 280.dp).heightIn(max = 280.dp).clip(RoundedCornerShape(PoolCorner)), contentScale = ContentScale.Fit)
        }
        // A blank body is skipped, so an image-only message shows no empty text line.
        if (message.body.isNotBlank()) Text(message.body, color = Ink, fontSize = 15.sp, lineHeight = 20.sp)
        Text(
            buildAnnotatedString {
                append(savedWhen(message.createdAt))
                // Ticks are added only to own messages, that is, those without fromStaff.
                if (mine) append(ownMessageTicks(message.readAt, message.ackedAt))
            },
            color = Neutral700, fontSize = 12.sp, lineHeight = 16.sp,
        )
    }
}

/** Личное сообщение коллеге или от него. */
@Composable
internal fun PeerBubble(message: ChatPeerMessage, title: String) {
    // Alignment comes straight from the message's own mine flag.
    BubbleBox(message.mine) {
        if (!message.mine) {
            // Incoming messages are labelled with the peer's title, since the conversation has one
            // other person.
            Text(title, color = Neutral700, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
        }
        Text(message.body, color = Ink, fontSize = 15.sp, lineHeight = 20.sp)
        // Peer messages show only their time. There are no read ticks, unlike the other two
        // conversations.
        Text(savedWhen(message.createdAt), color = Neutral700, fontSize = 12.sp, lineHeight = 16.sp)
    }
}

/*
 * Screens for a parent to message the pool: a topic-first form for new questions, a list of chat
 * branches and group chats, and the feed of one open branch. ClientWriteScreen sends through
 * writeToCoach for coach topics and through ask for the others. ClientChatsScreen lists branches
 * from ClientViewModel and group chats from a separate GroupChatViewModel, and replaces itself
 * with ChatFeed or GroupChatScreen when one is opened. ChatFeed draws each message with
 * MessageBubble and sends with sendChat. The one-shot flags askSent and chatSent clear a form, and
 * are then reset by askSeen or chatSeen so they do not fire again.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.common.GroupChatRow
import ru.pelvovan.app.ui.common.GroupChatScreen
import ru.pelvovan.app.ui.common.GroupChatViewModel
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.ChatClearDialog
import ru.pelvovan.app.core.design.ChatKeepsLastVisible
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.PoolCard
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCornerSmall
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.SendSquare
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.ownMessageTicks
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ChatBranch
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.rememberFilePicker

/**
 * «Написать в бассейн»: сначала тема обращения, затем — кому оно уйдёт: тренеру ребёнка,
 * администратору (с файлом) или в техподдержку ([onOpenSupport]; без него темы техподдержки нет).
 * [draft] — текст и файл, с которыми пришли из «Техподдержки».
 */
@Composable
fun ClientWriteScreen(viewModel: ClientViewModel, onBack: () -> Unit, draft: Pair<String, PickedFile?>? = null, onOpenSupport: (() -> Unit)? = null) {
    // Collected with the lifecycle, so the form stops reacting to state while the screen is
    // stopped.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A null topic means the topic list is shown. Choosing a topic turns the same screen into the
    // message form, and back turns it into the list again.
    var topic by rememberSaveable { mutableStateOf<ChatTopic?>(null) }
    var athleteId by rememberSaveable { mutableStateOf<String?>(null) }
    // The text starts from the draft, so a message carried over keeps its words. The file is held
    // with plain remember, so unlike the text it does not go through saved instance state.
    var text by rememberSaveable { mutableStateOf(draft?.first.orEmpty()) }
    var file by remember { mutableStateOf(draft?.second) }
    // A cancelled pick returns null and leaves any file already attached in place.
    val pick = rememberFilePicker { picked -> if (picked != null) file = picked }
    // Back first returns from the form to the topic list, and only leaves the screen from the
    // list. The header's back arrow uses the same rule.
    PoolBackHandler(onBack = { if (topic != null) topic = null else onBack() })
    // Отправленное обращение очищает форму и возвращает к темам.
    LaunchedEffect(state.askSent) { if (state.askSent) { text = ""; file = null; topic = null; viewModel.askSeen() } }
    // This reacts only while a coach topic is open, so a chatSent raised in another context is not
    // consumed here. The file is not cleared because the coach path never sends one.
    LaunchedEffect(state.chatSent) { if (state.chatSent && topic?.to == TopicTo.Coach) { text = ""; topic = null; viewModel.chatSeen() } }
    // Only athletes that pass coachWritable can be chosen as the target of a coach message.
    val kids = state.athletes.filter { coachWritable(state, it.id) }
    // A local val copy of the delegated state, so the branches below can smart-cast it to
    // non-null.
    val chosen = topic

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(
                        "Написать в бассейн",
                        subtitle = chosen?.title ?: "выберите, о чём вопрос",
                        onBack = { if (topic != null) topic = null else onBack() },
                    )
                }
            }
            // Errors from either send path are shown above the topics or the form.
            item { ScreenError(state.error) }
            if (chosen == null) {
                // The support topic is listed only when onOpenSupport is given. Tapping it
                // navigates away instead of opening the form here.
                ChatTopic.entries.filter { it.to != TopicTo.Support || onOpenSupport != null }.forEach { t ->
                    item(key = "topic-${t.key}") {
                        Column(Modifier.fillMaxWidth().poolBlock(onClick = {
                            if (t.to == TopicTo.Support) onOpenSupport?.invoke() else topic = t
                        })) {
                            Text(t.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                            NoteText(
                                when (t.to) {
                                    TopicTo.Coach -> "ответит тренер ребёнка"
                                    TopicTo.Office -> "ответит администратор"
                                    TopicTo.Cert -> "администратор проверит справку"
                                    TopicTo.Support -> "техподдержка приложения"
                                },
                            )
                        }
                    }
                }
            } else {
                // With no eligible child the coach form shows only a note. The send button stays
                // disabled because the target is null.
                if (chosen.to == TopicTo.Coach) {
                    if (kids.isEmpty()) {
                        item { Note("Тренеру можно написать, когда ребёнок ходит в группу. Пока — напишите администратору.") }
                    } else {
                        item {
                            Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 6.dp)) {
                                SectionKicker("Чьему тренеру")
                                kids.forEach { a ->
                                    val coach = a.groups?.firstOrNull()?.coachName
                                    PoolButton(
                                        listOfNotNull(a.firstName, coach).joinToString(" · "),
                                        { athleteId = a.id },
                                        if (athleteId == a.id || kids.size == 1) PoolButtonVariant.Primary else PoolButtonVariant.Secondary,
                                        fullWidth = true,
                                        modifier = Modifier.padding(vertical = 3.dp),
                                    )
                                }
                            }
                        }
                    }
                }
                if (chosen.to == TopicTo.Cert) {
                    item { Note("Скан справки приложите скрепкой — администратор проверит подпись, дату и фамилию.") }
                }
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding, vertical = 8.dp)) {
                        // take(2000) cuts pasted text to 2000 characters instead of rejecting it.
                        PoolField(text, { text = it.take(2000) }, "Сообщение", singleLine = false, minLines = 4)
                        file?.let { NoteText("Вложение: ${it.name}", Cyan700) }
                        Spacer(Modifier.heightIn(min = 10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The attach button appears only for non-coach topics, because
                            // writeToCoach is always called with a null file.
                            if (chosen.to != TopicTo.Coach) {
                                IconSquare(pick, enabled = !state.sendingFile) { ComposableSingletonsClientMessagesScreenKt.attachIcon() }
                                Spacer(Modifier.width(8.dp))
                            }
                            // The target is the tapped child, or else the only child. Example:
                            // kids [A, B] with athleteId null gives null from both lookups, so the
                            // button stays disabled until one is tapped.
                            val target: Athlete? = kids.firstOrNull { it.id == athleteId } ?: kids.singleOrNull()
                            // The busy flag follows the call that the button will make:
                            // chatSending for coach messages, sendingFile for ask.
                            val sending = if (chosen.to == TopicTo.Coach) state.chatSending else state.sendingFile
                            PoolButton(
                                if (sending) "Отправляю…" else "Отправить",
                                {
                                    // Both paths send trimmed text. Office and certificate
                                    // questions pass the topic key and the optional file to ask.
                                    if (chosen.to == TopicTo.Coach) target?.let { viewModel.writeToCoach(it.id, text.trim(), null, null) }
                                    else viewModel.ask(file, text.trim(), chosen.key)
                                },
                                enabled = text.isNotBlank() && !sending && (chosen.to != TopicTo.Coach || target != null),
                                modifier = Modifier.weight(1f),
                                fullWidth = true,
                            )
                        }
                    }
                }
            }
            item(content = ComposableSingletonsClientMessagesScreenKt.spacerItem)
        }
    }
}

/** Заголовок ветки: с бассейном или с тренером ребёнка. */
private fun branchTitle(b: ChatBranch): String = when (b.kind) {
    "coach" -> listOfNotNull(b.coachName ?: "Тренер", b.athleteName?.let { "о ребёнке: $it" }).joinToString(" · ")
    else -> "Бассейн"
}

/**
 * «Чаты»: переписки с бассейном и с тренерами детей. Ветки с новыми ответами — сверху;
 * открытая ветка — лента сообщений и поле ответа.
 */
@Composable
fun ClientChatsScreen(viewModel: ClientViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Whether one branch's feed replaces the list on this screen. It is kept through saved state,
    // like the form text.
    var open by rememberSaveable { mutableStateOf(false) }
    // Чат группы ребёнка: тренер и родители группы.
    val groups = poolViewModel { GroupChatViewModel(it.api) }
    val groupState by groups.state.collectAsStateWithLifecycle()
    // Both lists load once when the screen first enters composition.
    LaunchedEffect(Unit) { viewModel.loadChatBranches(); groups.loadGroups() }
    // An open group chat replaces the whole screen and returns early, so this screen's back
    // handler is not registered while it is shown.
    if (groupState.openId != null) return GroupChatScreen(groups, groups::close)
    // Closing a feed also reloads the branches so their unread counts reflect what was just read.
    PoolBackHandler(onBack = { if (open) { open = false; viewModel.loadChatBranches() } else onBack() })
    if (open) {
        ChatFeed(viewModel, state) { open = false; viewModel.loadChatBranches() }
        return
    }
    // Branches are split by unread count. Each part keeps the order of chatBranches, so branches
    // with new replies come first.
    val fresh = state.chatBranches.filter { it.waiting > 0 }
    val rest = state.chatBranches.filter { it.waiting == 0 }
    PoolRefreshBox(state.chatBranchesLoading, viewModel::loadChatBranches) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item { Column(Modifier.padding(horizontal = PoolScreenPadding)) { ScreenHeader("Чаты", subtitle = "с бассейном и тренерами", onBack = onBack) } }
            item { ScreenError(state.chatBranchesError) }
            if (fresh.isNotEmpty()) {
                item(content = ComposableSingletonsClientChatTopics.newRepliesKickerItem)
                // Keys join kind and athleteId, with a different prefix in each section. A branch
                // that moves from new to read therefore gets a new item key.
                fresh.forEach { b -> item(key = "new-${b.kind}-${b.athleteId}") { BranchRow(b) { viewModel.openChat(b.kind, b.athleteId); open = true } } }
                item(content = ComposableSingletonsClientChatTopics.newRepliesSpacerItem)
            }
            if (rest.isNotEmpty()) {
                item(content = ComposableSingletonsClientChatTopics.conversationsKickerItem)
                rest.forEach { b -> item(key = "b-${b.kind}-${b.athleteId}") { BranchRow(b) { viewModel.openChat(b.kind, b.athleteId); open = true } } }
            }
            // Group chat rows come after the personal branches. Tapping one opens it in the group
            // view model, which triggers the early return above.
            groupState.groups.forEach { g -> item(key = "g-${g.groupId}") { GroupChatRow(g) { groups.open(g.groupId) } } }
            // The empty note waits for the branch load to finish, so it does not show during the
            // first fetch.
            if (state.chatBranches.isEmpty() && groupState.groups.isEmpty() && !state.chatBranchesLoading) {
                item { Note("Переписок пока нет. Вопрос бассейну — в «Написать в бассейн».") }
            }
            item(content = ComposableSingletonsClientChatTopics.bottomSpacerItem)
        }
    }
}

/**
 * One branch in the list: title with an unread tag, optional group name, up to two lines of the
 * last message and its time.
 */
@Composable
private fun BranchRow(b: ChatBranch, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(branchTitle(b), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, modifier = Modifier.weight(1f))
            if (b.waiting > 0) Tag("новых: ${b.waiting}", RowStatus.Wait)
        }
        b.groupName?.let { NoteText("«$it»") }
        // A blank last message is skipped instead of leaving an empty gap.
        b.lastBody?.takeIf { it.isNotBlank() }?.let { body ->
            Text(body, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
        }
        b.lastAt?.let { NoteText(shortDayTime(it)) }
    }
}

/** Лента открытой ветки с полем ответа. */
@Composable
private fun ChatFeed(viewModel: ClientViewModel, state: ClientState, onClose: () -> Unit) {
    // The branch may be null before the feed loads. The header then falls back to a title chosen
    // by chatKind.
    val branch = state.chatOpenBranch
    var text by rememberSaveable { mutableStateOf("") }
    // The attachment lives only in this composition. It is cleared after either send confirmation.
    var file by remember { mutableStateOf<PickedFile?>(null) }
    var clearing by remember { mutableStateOf(false) }
    val pick = rememberFilePicker { picked -> if (picked != null) file = picked }
    val list = rememberLazyListState()
    val messages = state.chatFeed
    ChatKeepsLastVisible(list, messages.size + 1)
    // Both confirmation flags clear the input, and each is reset with its own seen call.
    LaunchedEffect(state.chatSent) { if (state.chatSent) { text = ""; file = null; viewModel.chatSeen() } }
    LaunchedEffect(state.askSent) { if (state.askSent) { text = ""; file = null; viewModel.askSeen() } }
    // With no branch loaded, writing is allowed by default.
    val canWrite = branch?.canWrite ?: true
    // Office chats allow attachments and use the pool wording in the title and the clear dialog.
    val office = state.chatKind == "office"

    Column(Modifier.fillMaxSize()) {
        // The feed takes all the height left above the input bar. Pull-to-refresh reloads only the
        // feed.
        PoolRefreshBox(state.chatFeedLoading, viewModel::loadChatFeed, Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxWidth(), state = list) {
                item {
                    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                        // The "remove for me" button appears only when there are messages to
                        // remove.
                        ScreenHeader(branch?.let(::branchTitle) ?: if (office) "Бассейн" else "Тренер", subtitle = branch?.groupName, onBack = onClose)
                        if (messages.isNotEmpty()) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                                PoolButton("Убрать у себя", { clearing = true }, PoolButtonVariant.Ghost, compact = true)
                            }
                        }
                    }
                }
                item { ScreenError(state.chatFeedError) }
                // After clearing, an empty feed explains why it is empty instead of showing
                // nothing.
                if (state.chatFeedCleared && messages.isEmpty()) item { Note("Переписка убрана у вас. Новые сообщения появятся здесь.") }
                messages.forEach { m ->
                    item(key = "m-${m.id}") {
                        MessageBubble(
                            m,
                            image = m.attachmentId?.let { state.chatImages[it] },
                            acking = m.id in state.chatAckBusy,
                            onOpenFile = { id -> viewModel.openFile(id, "Вложение") },
                            onAck = { viewModel.ackChat(m) },
                        )
                    }
                }
                item(content = ComposableSingletonsClientMessagesScreenKt.spacerItem)
            }
        }
        // When writing is closed, a note takes the place of the input bar, but the feed stays
        // readable.
        if (canWrite) {
            Column(Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 8.dp)) {
                file?.let { NoteText("Вложение: ${it.name}", Cyan700) }
                Row(verticalAlignment = Alignment.Bottom) {
                    if (office) {
                        IconSquare(pick, enabled = !state.sendingFile) { ComposableSingletonsClientMessagesScreenKt.attachIcon() }
                        Spacer(Modifier.width(8.dp))
                    }
                    Box(Modifier.weight(1f)) {
                        PoolField(text, { text = it.take(2000) }, placeholder = "Сообщение", singleLine = false, maxLines = 5)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Sending is blocked while either a chat send or a file send is in progress,
                    // so one tap cannot start a second request.
                    SendSquare(
                        onClick = { viewModel.sendChat(text.trim(), file) },
                        enabled = text.isNotBlank() && !state.chatSending && !state.sendingFile,
                    )
                }
            }
        } else {
            Note("В эту ветку писать нельзя: ребёнок больше не занимается у этого тренера.")
        }
    }
    // Confirming closes the dialog before clearing. The dialog also gets canWrite.
    if (clearing) {
        ChatClearDialog(
            what = if (office) "с бассейном" else "с тренером",
            onDismiss = { clearing = false },
            onConfirm = { clearing = false; viewModel.clearChat() },
            canWrite = canWrite,
        )
    }
    // The file viewer draws on top of the feed whenever a file is being viewed, and closes through
    // the view model.
    state.viewing?.let { FileViewer(it, viewModel::closeFile) }
}

/** Сообщение ленты: своё — справа, бассейна и тренера — слева. */
@Composable
private fun MessageBubble(
    m: ChatMessage,
    image: androidx.compose.ui.graphics.ImageBitmap?,
    acking: Boolean,
    onOpenFile: (String) -> Unit,
    onAck: () -> Unit,
) {
    // Any message not from staff counts as the parent's own, so it sits on the right in the
    // lighter bubble.
    val own = !m.fromStaff
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 3.dp),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(PoolCornerSmall))
                .background(if (own) Cyan100 else PoolCard)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Incoming messages show the author's name, or else the author field, and nothing if
            // both are null.
            if (!own) (m.authorName ?: m.author)?.let { Text(it, color = Cyan700, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp) }
            // Birthday messages get an extra mark above the body and never show the acknowledge
            // button.
            if (isBirthdayMessage(m)) Text(BIRTHDAY_MARK, fontSize = 22.sp)
            if (m.body.isNotBlank()) Text(m.body, color = Ink, fontSize = 15.sp, lineHeight = 21.sp)
            // An attachment shows as a tappable preview when one is cached, and as a text link
            // otherwise.
            m.attachmentId?.let { id ->
                if (image != null) {
                    Image(image, "Вложение", Modifier.padding(top = 6.dp).widthIn(max = 260.dp).clickable { onOpenFile(id) }, contentScale = ContentScale.Fit)
                } else {
                    Text("Открыть вложение", color = Cyan700, fontSize = 14.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 4.dp).clickable { onOpenFile(id) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(shortDayTime(m.createdAt), color = Neutral700, fontSize = 11.5.sp, lineHeight = 15.sp)
                if (own) {
                    Spacer(Modifier.width(6.dp))
                    // Ticks appear only on own messages and are derived from the read and
                    // acknowledged times.
                    Text(ownMessageTicks(m.readAt, m.ackedAt), fontSize = 11.5.sp, lineHeight = 15.sp)
                }
            }
            // Сообщение бассейна можно отметить прочитанным — «Понятно».
            if (!own && m.ackedAt == null && m.context != null && !isBirthdayMessage(m)) {
                // Shown only for staff messages that are not yet acknowledged, have a context, and
                // are not birthday greetings. It is disabled while this message's acknowledgement
                // is in progress.
                PoolButton("Понятно", onAck, PoolButtonVariant.Ghost, enabled = !acking, compact = true)
            }
        }
    }
}

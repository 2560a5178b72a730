package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral100
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolCardLine
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatPhone
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ChatMessage
import ru.pelvovan.app.data.remote.ChatStaffThread
import ru.pelvovan.app.data.remote.ChatThread
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.common.GroupChatScreen
import ru.pelvovan.app.ui.common.GroupChatViewModel
import ru.pelvovan.app.ui.common.TeamRoomScreen
import ru.pelvovan.app.ui.common.WriteAllGroupsDialog
import ru.pelvovan.app.ui.common.groupChatRows

/**
 * «Чаты»: переписка с семьями, с тренерами и командный чат. Семью можно найти по фамилии, а
 * переписку — по словам; открытый диалог занимает весь экран.
 */
@Composable
fun AdminQuestionsScreen(viewModel: AdminViewModel, onBack: () -> Unit, startTab: Int = 0) {
    val pool = LocalPool.current
    val vm: ChatsViewModel = viewModel(factory = viewModelFactory { initializer { ChatsViewModel(pool.api) } })
    val state by vm.state.collectAsStateWithLifecycle()
    // Вкладка при входе: 0 — семьи, 1 — тренеры, 2 — команда, 3 — группы.
    var tab by rememberSaveable { mutableStateOf(startTab) }
    LaunchedEffect(Unit) { vm.enter() }
    // «Группы»: чаты всех групп (тренер, родители и администрация).
    val groups: GroupChatViewModel = viewModel(factory = viewModelFactory { initializer { GroupChatViewModel(pool.api) } })
    val groupState by groups.state.collectAsStateWithLifecycle()
    var writeAll by remember { mutableStateOf(false) }
    LaunchedEffect(tab) { if (tab == 1) vm.loadStaff(false); if (tab == 3) groups.loadGroups() }

    val open = state.open
    val staffOpen = state.staffOpen
    Box(Modifier.fillMaxSize()) {
        when {
            state.team.open -> TeamRoomScreen(
                room = state.team,
                intro = "Общий чат сотрудников бассейна: видят все администраторы и тренеры.",
                onBack = vm::closeTeam,
                onRetry = vm::openTeam,
                onSend = vm::teamReply,
                onSentSeen = vm::teamSentSeen,
                onClear = vm::clearTeam,
            )
            groupState.openId != null -> GroupChatScreen(groups, groups::close)
            open != null -> ClientThreadPane(open, state, vm)
            staffOpen != null -> StaffThreadPane(staffOpen, state, vm)
            else -> ChatLists(state, vm, tab, { tab = it }, onBack) { groupChatRows(groupState, { groups.sentToAllSeen(); writeAll = true }, groups::open, groups::loadGroups) }
        }
        PoolToastHost(state.error ?: state.message, vm::clearMessage)
    }
    state.viewing?.let { FileViewer(it, vm::closeFile) }
    if (writeAll) WriteAllGroupsDialog(groups, groupState) { writeAll = false }
}

/** Списки диалогов: семьи (с поиском по имени и по переписке), тренеры, команда и чаты групп. */
@Composable
private fun ChatLists(
    state: ChatsState,
    vm: ChatsViewModel,
    tab: Int,
    onTab: (Int) -> Unit,
    onBack: () -> Unit,
    groupLists: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    PoolBackHandler(onBack = onBack)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader("Чаты", "вопросы семей и переписка с тренерами", onBack)
                PoolSegment(listOf("Семьи", "Тренеры", "Команда", "Группы"), tab, onTab, Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
            }
        }
        when (tab) {
            0 -> clientLists(state, vm)
            1 -> staffLists(state, vm)
            3 -> groupLists()
            else -> item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    Text(
                        "Общий чат сотрудников: объявления и вопросы внутри команды.",
                        color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    PoolButton("Открыть командный чат", vm::openTeam, fullWidth = true)
                }
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/** Семьи: поиск по переписке, поиск по имени, затем список диалогов. */
private fun androidx.compose.foundation.lazy.LazyListScope.clientLists(state: ChatsState, vm: ChatsViewModel) {
    item {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            PoolField(state.textQuery, vm::setTextQuery, placeholder = "Поиск по переписке")
            Spacer(Modifier.height(8.dp))
            PoolField(state.query, vm::setQuery, placeholder = "Фамилия родителя, телефон или имя ребёнка")
        }
    }
    // Поиск по переписке показывает найденные сообщения, а не диалоги.
    if (state.textQuery.trim().length >= 2) {
        when {
            state.hitsLoading -> item { Loading() }
            state.hitsError != null -> item { ErrorState("Поиск не удался", state.hitsError) }
            state.hits.isEmpty() && state.hitsFor.isNotEmpty() -> item {
                EmptyState("Ничего не найдено", "Попробуйте другое слово или его начало")
            }
        }
        items(state.hits, key = { "hit-${it.id}" }) { hit ->
            Column(Modifier.fillMaxWidth().poolBlock(onClick = { vm.openHit(hit) })) {
                Text(hit.title ?: "Без имени", color = Ink, style = MaterialTheme.typography.titleSmall)
                Text(
                    when (hit.kind) { "office" -> "семья"; "staff" -> "тренер"; else -> "команда" },
                    color = Neutral700, fontSize = 13.sp,
                )
            }
        }
        return
    }
    val searching = state.query.trim().length >= 2
    if (searching) {
        if (state.searching) item { Loading() }
        // Найденные, с кем переписки ещё не было, — отдельно: им пишут первыми.
        val known = state.threads.map { it.clientId }.toSet()
        val fresh = state.others.filter { it.clientId !in known }
        val talked = state.threads.filter { it.clientId in state.foundIds }
        if (!state.searching && state.foundFor.isNotEmpty() && fresh.isEmpty() && talked.isEmpty()) {
            item { EmptyState("Никого не нашли", "Ищут по фамилии родителя, телефону и имени ребёнка.") }
        }
        if (talked.isNotEmpty()) {
            item { SectionKicker("Переписка", Modifier.padding(horizontal = PoolScreenPadding)) }
            items(talked, key = { "t-${it.clientId}" }) { ThreadRow(it) { vm.openThread(it) } }
        }
        if (fresh.isNotEmpty()) {
            item { SectionKicker("Ещё не писали", Modifier.padding(horizontal = PoolScreenPadding)) }
            items(fresh, key = { "f-${it.clientId}" }) { ThreadRow(it) { vm.openThread(it) } }
        }
        return
    }
    when {
        state.loading && state.threads.isEmpty() -> item { Loading() }
        state.threads.isEmpty() -> item {
            EmptyState(
                "Вопросов не было",
                "Здесь появятся те, кто написал из кабинета. Чтобы написать первым, найдите семью по фамилии.",
            )
        }
    }
    items(state.threads, key = { it.clientId }) { ThreadRow(it) { vm.openThread(it) } }
}

/** Тренеры: диалоги с теми, кто писал, и остальные действующие тренеры. */
private fun androidx.compose.foundation.lazy.LazyListScope.staffLists(state: ChatsState, vm: ChatsViewModel) {
    when {
        state.staffLoading && !state.staffLoaded -> item { Loading() }
        state.staffFailed && !state.staffLoaded -> item {
            ErrorState("Список не загрузился", state.staffError, { vm.loadStaff(true) })
        }
    }
    items(state.staffThreads, key = { "s-${it.coachId}" }) { StaffRow(it) { vm.openStaffThread(it) } }
    val talked = state.staffThreads.map { it.coachId }.toSet()
    val others = state.staffOthers.filter { it.coachId !in talked }
    if (others.isNotEmpty()) {
        item { SectionKicker("Ещё не писали", Modifier.padding(horizontal = PoolScreenPadding)) }
        items(others, key = { "o-${it.coachId}" }) { StaffRow(it) { vm.openStaffThread(it) } }
    }
}

/** Строка диалога с семьёй: кто, дети, последнее сообщение и сколько ждут ответа. */
@Composable
private fun ThreadRow(thread: ChatThread, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(thread.name ?: formatPhone(thread.phone), Modifier.weight(1f), color = Ink, style = MaterialTheme.typography.titleSmall)
            if (thread.waiting > 0) Tag("ждут ответа: ${thread.waiting}", RowStatus.Wait)
        }
        thread.kids?.takeIf { it.isNotBlank() }?.let { Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp) }
        thread.lastBody?.let { body ->
            Text(
                (if (thread.lastFromStaff == true) "вы: " else "") + body,
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 2,
            )
        }
        thread.lastAt?.let { Text(formatDayTime(it), color = Neutral700, fontSize = 12.sp) }
    }
}

@Composable
private fun StaffRow(row: ChatStaffThread, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().poolBlock(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.title, Modifier.weight(1f), color = Ink, style = MaterialTheme.typography.titleSmall)
            if (row.waiting > 0) Tag("ждут ответа: ${row.waiting}", RowStatus.Wait)
        }
        row.lastBody?.let { Text(it, color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 2) }
    }
}

/** Диалог с семьёй: сообщения, ответ, передача тренеру или в техподдержку, очистка. */
@Composable
private fun ClientThreadPane(thread: ChatThread, state: ChatsState, vm: ChatsViewModel) {
    var text by rememberSaveable(thread.clientId) { mutableStateOf("") }
    var askSupport by remember { mutableStateOf(false) }
    var askCoach by remember { mutableStateOf(false) }
    var askClear by remember { mutableStateOf(false) }
    // Отправилось — поле очищается.
    LaunchedEffect(state.sent) {
        if (state.sent) { text = ""; vm.sentSeen() }
    }
    LaunchedEffect(state.cleared) { if (state.cleared) vm.clearedSeen() }
    PoolBackHandler(onBack = vm::closeThread)
    val listState = rememberLazyListState()
    LaunchedEffect(state.messages.size) { if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.size) }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(thread.name ?: "Семья", formatPhone(thread.phone), vm::closeThread)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PoolButton("В техподдержку", { askSupport = true }, PoolButtonVariant.Secondary,
                            enabled = !state.toSupportBusy, compact = true)
                        if (state.threadCoaches.isNotEmpty()) {
                            PoolButton("Тренеру", { askCoach = true }, PoolButtonVariant.Secondary,
                                enabled = !state.toSupportBusy, compact = true)
                        }
                        PoolButton("Очистить", { askClear = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
                    }
                    if (state.toSupportDone == thread.clientId) Tag("передано", RowStatus.Info)
                }
            }
            when {
                state.threadLoading && state.messages.isEmpty() -> item { Loading() }
                state.threadFailed -> item { ErrorState("Переписка не загрузилась", state.error, { vm.openThread(thread) }) }
                state.messages.isEmpty() -> item {
                    EmptyState("Сообщений нет", "Напишите первым — сообщение придёт семье в кабинет.")
                }
            }
            items(state.messages, key = { it.id }) { m ->
                ChatBubble(m, m.id == state.hitId, thread.name ?: "семья") { id -> vm.openFile(id, "Файл из переписки") }
            }
            item { Spacer(Modifier.height(4.dp)) }
        }
        Composer(text, { text = it }, state.sending) { vm.reply(text) }
    }
    if (askSupport) {
        PoolDialog(
            title = "Передать в техподдержку?",
            onDismiss = { askSupport = false },
            actions = {
                PoolButton("Отмена", { askSupport = false }, PoolButtonVariant.Secondary)
                PoolButton("Передать", { askSupport = false; vm.toSupport() })
            },
        ) {
            Text(
                text = "Вопрос уйдёт в техподдержку, семье ответим, что передали, обращение станет «Заявка».",
                fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700,
            )
        }
    }
    if (askCoach) {
        PoolDialog(
            title = "Кому из тренеров?",
            onDismiss = { askCoach = false },
            actions = { PoolButton("Отмена", { askCoach = false }, PoolButtonVariant.Secondary) },
        ) {
            state.threadCoaches.forEach { target ->
                Column(Modifier.fillMaxWidth().poolBlock(onClick = { askCoach = false; vm.toCoach(target) })) {
                    Text(target.coachName ?: "Тренер", color = Ink, style = MaterialTheme.typography.titleSmall)
                    Text(
                        listOfNotNull(target.athleteName ?: target.firstName, target.groupName).joinToString(" · "),
                        color = Neutral700, fontSize = 13.sp,
                    )
                }
            }
        }
    }
    if (askClear) {
        PoolDialog(
            title = "Очистить переписку?",
            onDismiss = { askClear = false },
            actions = {
                PoolButton("Отмена", { askClear = false }, PoolButtonVariant.Secondary)
                PoolButton("Очистить", { askClear = false; vm.clearThread() }, destructive = true)
            },
        ) {
            Text("Сообщения скроются у вас; у семьи переписка останется.", fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700)
        }
    }
}

/** Диалог с тренером: сообщения, ответ и очистка. */
@Composable
private fun StaffThreadPane(row: ChatStaffThread, state: ChatsState, vm: ChatsViewModel) {
    var text by rememberSaveable(row.coachId) { mutableStateOf("") }
    var askClear by remember { mutableStateOf(false) }
    LaunchedEffect(state.staffSent) {
        if (state.staffSent) { text = ""; vm.staffSentSeen() }
    }
    PoolBackHandler(onBack = vm::closeStaffThread)
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader(row.title, "переписка с тренером", vm::closeStaffThread)
                    PoolButton("Очистить", { askClear = true }, PoolButtonVariant.Ghost, destructive = true, compact = true)
                }
            }
            when {
                state.staffThreadLoading && state.staffMessages.isEmpty() -> item { Loading() }
                state.staffMessages.isEmpty() -> item { EmptyState("Сообщений нет", "Напишите тренеру первым.") }
            }
            items(state.staffMessages, key = { it.id }) { m ->
                ChatBubble(m, m.id == state.hitId, row.title) { id -> vm.openFile(id, "Файл из переписки") }
            }
        }
        Composer(text, { text = it }, state.staffSending) { vm.staffReply(text) }
    }
    if (askClear) {
        PoolDialog(
            title = "Очистить переписку?",
            onDismiss = { askClear = false },
            actions = {
                PoolButton("Отмена", { askClear = false }, PoolButtonVariant.Secondary)
                PoolButton("Очистить", { askClear = false; vm.clearStaffThread() }, destructive = true)
            },
        ) {
            Text("Сообщения скроются у вас; у тренера переписка останется.", fontSize = 14.sp, lineHeight = 19.sp, color = Neutral700)
        }
    }
}

/** Сообщение: свои — справа, собеседника — слева; найденное поиском подсвечено. */
@Composable
private fun ChatBubble(message: ChatMessage, highlighted: Boolean, peer: String, onOpenFile: (String) -> Unit) {
    val mine = message.fromStaff
    Box(
        Modifier.fillMaxWidth(),
        contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .poolBlock(fill = if (mine) Cyan100 else Neutral100, line = if (highlighted) Ink else PoolCardLine),
        ) {
            Text(
                (if (mine) message.authorName ?: "вы" else peer) + " · " + formatDayTime(message.createdAt),
                color = Neutral700, fontSize = 12.sp,
            )
            if (message.body.isNotBlank()) Text(message.body, color = Ink, fontSize = 15.sp, lineHeight = 20.sp)
            message.attachmentId?.let { id ->
                PoolButton("Открыть файл", { onOpenFile(id) }, PoolButtonVariant.Ghost, compact = true)
            }
            message.forwardedTo?.let { Text("передано: $it", color = Neutral700, fontSize = 12.sp) }
        }
    }
}

/** Поле ответа с кнопкой отправки. */
@Composable
private fun Composer(text: String, onText: (String) -> Unit, sending: Boolean, onSend: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(Modifier.weight(1f)) {
            PoolField(text, onText, placeholder = "Сообщение", singleLine = false, maxLines = 5)
        }
        Spacer(Modifier.width(8.dp))
        PoolButton(if (sending) "…" else "Отправить", onSend, enabled = !sending && text.isNotBlank())
    }
}

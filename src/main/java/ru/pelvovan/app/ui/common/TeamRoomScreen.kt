package ru.pelvovan.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.*
import ru.pelvovan.app.data.remote.ChatTeamMessage
import ru.pelvovan.app.data.remote.TeamAuthorRole

/**
 * Вход в общий чат тренеров.
 */
@Composable
internal fun TeamRoomRow(unread: Int, onOpen: () -> Unit, subtitle: String = "Подмены, расписание, инвентарь — видят все тренеры, администраторы и владелец") {
    Column(
        modifier = Modifier.fillMaxWidth()
            .unreadRail(unread > 0)
            .poolBlock(onClick = onOpen),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Общий чат тренеров", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            if (unread > 0) {
                Spacer(Modifier.width(8.dp))
                UnreadTag("новых: $unread")
            }
        }
        Text(subtitle, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

@Composable
internal fun TeamRoomScreen(
    room: TeamRoom,
    intro: String,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSend: (String) -> Unit,
    onSentSeen: () -> Unit,
    onClear: () -> Unit,
    hint: String? = null,
) {
    var text by rememberSaveable { mutableStateOf("") }
    var showClear by remember { mutableStateOf(false) }
    var landed by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()

    PoolBackHandler(onBack = onBack)

    // Новые — снизу. Первое докручивание показывает начало непрочитанного, а не хвост.
    LaunchedEffect(room.messages.size) {
        if (room.messages.isEmpty()) return@LaunchedEffect
        val mark = room.firstFresh
        val target = if (!landed && mark >= 0) mark else room.messages.size
        landed = true
        listState.scrollToItem(target)
    }
    ChatKeepsLastVisible(listState, room.messages.size)

    LaunchedEffect(room.sent) {
        if (room.sent) { text = ""; onSentSeen() }
    }

    if (showClear) {
        ChatClearDialog(
            what = "общего чата тренеров",
            onDismiss = { showClear = false },
            onConfirm = { onClear(); showClear = false },
            after = "У остальных — тренеров, администраторов и владельца — комната останется целой.",
            writing = "Писать сюда можно и дальше: новое увидят все, кто в комнате.",
        )
    }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Общий чат тренеров", onBack = onBack)
            if (room.messages.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
                    PoolButton("Убрать у себя", { showClear = true }, PoolButtonVariant.Ghost, true, compact = true)
                }
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (room.loading && room.messages.isEmpty()) item { SkeletonLines(3) }
            if (!room.loading && room.messages.isEmpty()) {
                if (room.failed) {
                    item {
                        ErrorState(
                            "Общий чат не открылся",
                            room.error?.takeIf { it.isNotBlank() } ?: "Проверьте интернет и попробуйте ещё раз.",
                            onRetry,
                        )
                    }
                } else item {
                    if (room.cleared) {
                        // Пусто — не повод писать «тихо»: история есть, просто убрана.
                        EmptyState(
                            "Вы убрали общий чат у себя",
                            "У остальных он остался целым. Писать сюда можно как обычно — новое увидят все.",
                        )
                    } else {
                        EmptyState("Пока тишина", "Напишите — увидят все тренеры, администраторы и владелец.")
                    }
                }
            }
            val mark = room.firstFresh
            itemsIndexed(room.messages, key = { _, m -> m.id }) { i, m ->
                if (i == mark) FreshLine()
                TeamBubble(m)
            }
            item { ChatAnchor() }
        }

        Column(Modifier.fillMaxWidth().background(Paper)) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = PoolScreenPadding, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PoolField(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = "Написать в общий чат…",
                    enabled = !room.sending,
                    modifier = Modifier.weight(1f),
                    singleLine = false,
                )
                SendSquare(
                    onClick = { onSend(text) },
                    enabled = text.isNotBlank() && !room.sending,
                )
            }
            hint?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = PoolScreenPadding).padding(bottom = 10.dp),
                    color = Neutral600,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/** Черта с пометкой «НОВОЕ». */
@Composable
private fun FreshLine() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding).padding(bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(Magenta))
        Text(
            "НОВОЕ",
            modifier = Modifier.padding(horizontal = 8.dp),
            color = Magenta700,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            lineHeight = 14.sp,
        )
        Box(Modifier.weight(1f).height(1.dp).background(Magenta))
    }
}

@Composable
private fun TeamBubble(message: ChatTeamMessage) {
    val mine = message.mine
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.86f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(RoundedCornerShape(PoolCorner))
                .background(if (mine) Cyan100 else Surface)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(message.body, color = Ink, fontSize = 15.sp, lineHeight = 21.sp)
        }
        // Подпись: имя (без него — «Вы» или роль), роль рядом с известным именем, время.
        val role = TeamAuthorRole.words(message.authorRole)
        val author = message.authorName?.takeIf { it.isNotBlank() }
        val name = author
            ?: if (mine) "Вы" else role?.replaceFirstChar { it.uppercase() } ?: "Сотрудник"
        val still = listOfNotNull(name, role.takeIf { author != null }, formatDayTime(message.createdAt))
        Text(
            text = still.joinToString(" · "),
            modifier = Modifier.padding(top = 3.dp),
            color = Neutral700, fontSize = 11.5.sp, lineHeight = 15.sp,
        )
    }
}

/** Хвост ленты: небольшой отступ под последним сообщением. */
@Composable
private fun ChatAnchor() {
    Spacer(Modifier.height(8.dp))
}

/** Заглушка загрузки: [count] серых полос вместо сообщений. */
@Composable
private fun SkeletonLines(count: Int) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        repeat(count) { i ->
            Box(
                Modifier.fillMaxWidth(if (i % 2 == 0) 0.8f else 0.6f).height(14.dp)
                    .clip(RoundedCornerShape(PoolCornerTiny)).background(Neutral200),
            )
        }
    }
}

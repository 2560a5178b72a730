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

private val GroupColor = Color(0xFF00897B)

// Today's messages show the time only, older ones the date.
fun chatListTime(value: String?): String {
    // A null or blank value yields "", which ChatListRow takes as "hide the time".
    if (value.isNullOrBlank()) return ""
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
    Row(
        modifier = Modifier.fillMaxWidth().poolBlock(padding = 4.dp, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
                // Blank time drops the text and its spacer, so the title takes the full width.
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
                Text(
                    text = subtitle,
                    modifier = Modifier.weight(1f),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                if (unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    // The minimum width equals the height, so one digit gives a circle and two
                    // digits widen it into a pill.
                    Box(
                        modifier = Modifier
                            .widthIn(min = 22.dp)
                            .height(22.dp)
                            .clip(CircleShape)
                            .background(Magenta)
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (unread > 99) "99" else unread.toString(),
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

/**
 * Negative ids show (-id) / 1000 as text instead of like.date; id -45_000 gives "45".
 */
internal fun ChatMessage.displayDate(): String =
    if (id < 0) {
        "${(-id) / 1_000}"
    } else {
        formatDate(like.date)
    }

internal fun ChatMessage.toGroupMessage(me: User?): GroupMessage {
    // With no current user, isMine holds only when authorId is null too.
    val isMine = authorId == me?.id
    return GroupMessage(
        id = id,
        postId = postId,
        authorId = authorId,
        name = if (isMine) me?.name ?: "Вы" else user?.name.orEmpty(),
        initials = if (isMine) me?.firstName?.take(1).orEmpty() else user?.firstName?.take(1).orEmpty(),
        date = displayDate(),
        text = text,
        isMine = isMine,
        messageType = messageType,
        eventData = eventData,
    )
}

internal fun LatestChatMessage.toGroupMessage(me: User?): GroupMessage {
    val isMine = authorId == me?.id
    return GroupMessage(
        id = id,
        postId = postId,
        authorId = authorId,
        name = if (isMine) me?.name ?: "Вы" else "Пользователь $authorId",
        initials = "П",
        date = formatDate(date),
        text = text,
        isMine = isMine,
        messageType = messageType,
        eventData = eventData,
    )
}

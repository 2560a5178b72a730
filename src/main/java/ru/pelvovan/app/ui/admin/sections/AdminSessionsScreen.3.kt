package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right

@Composable
fun SessionRow(session: Session, onOpen: () -> Unit) {
    // Only the exact status "canceled" counts as cancelled; any other value renders as active.
    val cancelled = session.status == "canceled"
    // Shared by the start time, group name and booked count, so a cancelled row greys out all
    // three together.
    val title = if (cancelled) Neutral600 else Ink
    Row(
        modifier = Modifier.fillMaxWidth()
            .poolBlock(onClick = onOpen),
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed width keeps group names aligned across rows whatever the time text width.
        Column(Modifier.width(52.dp)) {
            Text(formatTime(session.startsAt), color = title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
            Text(formatTime(session.endsAt), color = Neutral600, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.width(12.dp))
        // Takes all remaining width, so the count column and caret stay pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(session.groupName, style = MaterialTheme.typography.titleSmall, color = title, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val line = buildAnnotatedString {
                // A null or blank coach gets a warning in place of an empty span.
                if (session.coachName.isNullOrBlank()) {
                    withStyle(SpanStyle(color = Magenta700)) { append("тренер не назначен") }
                } else {
                    withStyle(SpanStyle(color = Neutral700)) { append(session.coachName) }
                }
                // Blank values are dropped like null, so no dangling " · вместо " appears.
                session.substitutedFrom?.takeIf { it.isNotBlank() }?.let { was ->
                    withStyle(SpanStyle(color = Cyan700, fontStyle = FontStyle.Italic)) { append(" · вместо $was") }
                }
                session.lane?.let { lane ->
                    withStyle(SpanStyle(color = Neutral700)) { append(" · дорожка $lane") }
                }
            }
            Text(line, fontSize = 13.5.sp, lineHeight = 18.sp)
            session.clash?.takeIf { it.isNotBlank() }?.let {
                Text("у него же $it", color = Magenta700, fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp)
            }
            // Причина отмены строкой до тегов.
            if (cancelled) {
                // Trimmed first, so a whitespace-only reason shows no line at all.
                session.cancelReason?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    Text("причина: $it", color = Magenta700,
                        fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Откуда занятие перенесли — тоже строкой.
            session.movedFrom?.takeIf { it.isNotBlank() }?.let {
                Text("перенесена с ${formatDayTime(it)}", color = Cyan700,
                    fontSize = 13.sp, fontStyle = FontStyle.Italic, lineHeight = 17.sp)
            }
            // FlowRow is added only when tags exist, otherwise its 5dp top padding would leave a
            // gap.
            val tags = sessionTags(session)
            if (tags.isNotEmpty()) {
                FlowRow(Modifier.padding(top = 5.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    tags.forEach { (text, state) -> Tag(text, state) }
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            // E.g. 7 booked of 10 places shows "7/10".
            Text("${session.booked}/${session.capacity}", color = title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // Hidden when marked is zero or below.
            if (session.marked > 0) Text("отмечено ${session.marked}", color = Neutral600, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
        // Decorative only; the whole row is already clickable through poolBlock.
        Icon(painterResource(Res.drawable.ic_caret_right), contentDescription = null, tint = Neutral600,
            modifier = Modifier.padding(start = 6.dp, top = 2.dp).width(20.dp))
    }
}

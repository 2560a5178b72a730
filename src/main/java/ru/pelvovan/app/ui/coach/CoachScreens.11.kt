package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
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
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.Session
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.ui.admin.laneWord

// Schedule row for one session; [hero] marks and enlarges the nearest session.
@Composable
private fun ScheduleSession(
    session: Session,
    model: CoachViewModel,
    hero: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { model.openSession(session.id, "schedule") },
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 gives the text all width left over by the caret, which keeps the caret at the
        // right edge even for long group names.
        Column(Modifier.weight(1f)) {
            // The tag appears only on the hero row, above the time line.
            if (hero) {
                Tag(
                    "ближайшая тренировка",
                    RowStatus.Wait,
                    Modifier.padding(bottom = 4.dp),
                )
            }
            Text(
                buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = Ink,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    ) {
                        append(formatTime(session.startsAt))
                    }
                    withStyle(
                        if (hero) {
                            SpanStyle(
                                color = Ink,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            SpanStyle(color = Neutral700)
                        },
                    ) { append(" · ${session.groupName}") }
                    // The separator and the "отменена" label are both guarded by the same status
                    // check, so either both appear or neither does.
                    if (session.status == "canceled") withStyle(
                        SpanStyle(
                            color = Neutral700,
                        ),
                    ) { append(" · ") }
                    if (session.status == "canceled") {
                        withStyle(
                            SpanStyle(
                                color = Magenta700,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        ) { append("отменена") }
                    }
                },
                fontSize = if (hero) 19.sp else 16.sp,
                lineHeight = if (hero) 24.sp else 21.sp,
            )
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = Neutral700)) {
                        append(
                            listOfNotNull(
                                session.lane?.let {
                                    laneWord(
                                        it,
                                        session.span ?: 1,
                                    )
                                },
                                "${session.booked}/${session.capacity}",
                            ).joinToString(" · "),
                        )
                    }
                    // Blank names are skipped along with their separator, so no dangling " · " is
                    // shown.
                    session.substitutedFrom?.takeIf { it.isNotBlank() }?.let {
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                        withStyle(
                            SpanStyle(
                                color = Cyan700,
                                fontStyle = FontStyle.Italic,
                            ),
                        ) { append("проведёте вместо $it") }
                    }
                    // As above, a blank clash text adds neither a separator nor a note.
                    session.clash?.takeIf { it.isNotBlank() }?.let {
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                        withStyle(
                            SpanStyle(
                                color = Cyan700,
                                fontStyle = FontStyle.Italic,
                            ),
                        ) { append("накладка: $it") }
                    }
                    // Shown only when someone is booked, so an empty session with 0 booked and 0
                    // marked is not reported as fully marked; ">=" still holds if marks exceed
                    // bookings.
                    if (session.booked > 0 && session.marked >= session.booked) {
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ") }
                        withStyle(SpanStyle(color = Ink, fontWeight = FontWeight.SemiBold)) {
                            append(
                                "отмечено всё",
                            )
                        }
                    }
                },
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // The icon has no content description; the click target and its action belong to the whole
        // row.
        Icon(
            painter = painterResource(Res.drawable.ic_caret_right),
            contentDescription = null,
            tint = Neutral600,
            modifier = Modifier
                .padding(top = 2.dp, start = 8.dp)
                .size(20.dp),
        )
    }
}

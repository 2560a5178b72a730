package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.LaneDayBooking
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right
import ru.pelvovan.app.ui.common.LaneTag
import ru.pelvovan.app.ui.common.lanesWords

// Draws a tappable row that shows a lane booking's time span, title, lanes,
// groups, kids, guests and a caret.
@Composable
private fun ScheduleLaneBooking(booking: LaneDayBooking, onOpen: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight makes this column take the width left after the caret, so the caret stays at
        // the right edge however long the text is.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weighted text wraps to two lines and then ellipsizes, leaving the "бронь"
                // tag its full width.
                Text(
                    buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = Ink,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        ) { append("${booking.startTime}–${booking.endTime}") }
                        withStyle(SpanStyle(color = Neutral700)) { append(" · ${booking.title}") }
                    },
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    lineHeight = 21.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                LaneTag("бронь")
            }
            // Empty groups, zero or negative kids and null or blank guests become null, so the
            // filterNotNull below drops them and no empty part or doubled " · " separator appears.
            val partGroups = booking.groups.takeIf { it.isNotEmpty() }?.joinToString(", ")
            val partKids = booking.kids.takeIf { it > 0 }?.let { plural(it, "ребёнок", "ребёнка", "детей") }
            val partGuests = booking.guests?.takeIf { it.isNotBlank() }
            Text(
                listOf(lanesWords(booking.lanes), partGroups, partKids, partGuests)
                    .filterNotNull().joinToString(" · "),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The content description is null because tapping is handled by the clickable row.
        Icon(
            painterResource(Res.drawable.ic_caret_right),
            null,
            Modifier
                .padding(start = 8.dp, top = 2.dp)
                .size(20.dp),
            tint = Neutral600,
        )
    }
}

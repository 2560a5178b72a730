package ru.pelvovan.app.ui.coach

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.CalendarEvent

// Draws one scheduled calendar event: its time span, its title and the calendar it comes from.
@Composable
private fun ScheduleCalendarEvent(event: CalendarEvent) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = Ink)) {
                    // All-day events show a fixed label instead of a start–end range, so
                    // formatTime is only called for timed events.
                    append(if (event.allDay) "Весь день" else "${event.startsAt.formatTime()}–${event.endsAt.formatTime()}")
                }
                withStyle(SpanStyle(color = Neutral700)) {
                    // A null or blank title is shown with the fixed fallback label, so the
                    // separator is never followed by empty text.
                    append(" · ${event.title?.takeIf { it.isNotBlank() } ?: "Занято"}")
                }
            },
            fontSize = 16.sp,
            lineHeight = 21.sp,
        )
        // A blank calendar name is replaced with a generic label, so the quotes never enclose
        // nothing.
        Text(
            "из календаря «${event.calendar.ifBlank { "Другой календарь" }}»",
            fontSize = 13.sp,
            fontStyle = FontStyle.Italic,
            lineHeight = 17.sp,
            color = Neutral700,
        )
    }
}

/*
 * Renders a month-by-month date picker in Compose and formats ISO dates as short Russian labels.
 * StartCalendar keeps the shown month as a "yyyy-MM" string. Two MonthStep arrows page it within
 * the bounds set by min and max, and the days are laid out as a Monday-first grid of DayCell
 * entries. Dates travel as "yyyy-MM-dd" strings, and range checks compare them as text, which
 * orders correctly because the fields are zero-padded. Picking a day only reports it through
 * onPick; the caller passes the selection back in selected.
 */
package ru.pelvovan.app.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_caret_right

/**
 * Entry 0 pads the list so that month numbers 1 to 12 index their names directly.
 */
private val MONTHS_SHORT = listOf(
    "", "янв", "фев", "мар", "апр", "мая", "июн",
    "июл", "авг", "сент", "окт", "нояб", "дек",
)

/**
 * Formats the first ten characters of an ISO date or date-time as "day month year" with the day's
 * leading zero dropped, e.g. "2024-03-05T10:00" gives "5 мар 2024". Input that fails isDate comes
 * back cut to ten characters, unformatted.
 */
fun dayShort(date: String): String {
    val d = date.take(10)
    if (!isDate(d)) return d
    val monthNames = MONTHS_SHORT
    val monthIdx = d.substring(5, 7).toInt()
    // getOrElse stops an out-of-range month number from throwing.
    val month = monthNames.getOrElse(monthIdx) { "" }
    val dayStr = d.substring(8, 10)
    val day = dayStr.toInt()
    val year = d.take(4)
    return "$day $month $year"
}

/** Помесячный календарь выбора даты начала тренировки. Даты вне min/max показаны, но недоступны для выбора. */
@Composable
fun StartCalendar(
    selected: String,
    min: String,
    max: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    trainingDays: Set<String> = emptySet(),
    enabled: Boolean = true,
) {
    // Without two valid bounds nothing is drawn.
    if (!isDate(min) || !isDate(max)) return
    val minMonth = min.take(7)
    val maxMonth = max.take(7)
    // The keys are selected's month and minMonth, so a new selection or a new lower bound resets
    // the shown month, while a change to max alone keeps it. A selection outside the range falls
    // back to minMonth. For example, min "2024-03-15", max "2024-05-02" and selected "2024-06-01"
    // open on "2024-03".
    var month by remember(selected.take(7), minMonth) {
        mutableStateOf(if (isDate(selected) && selected.take(7) in minMonth..maxMonth) selected.take(7) else minMonth)
    }
    // Disabling only dims the calendar here. Month paging stays active, and day cells are blocked
    // through open below.
    Column(modifier = modifier.fillMaxWidth().alpha(if (enabled) 1f else 0.45f)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // String comparison of "yyyy-MM" values stops paging before minMonth and after
            // maxMonth.
            MonthStep(back = true, enabled = month > minMonth) { month = shiftMonth(month, -1) }
            Text(
                text = monthTitle("$month-01").replaceFirstChar { it.uppercase() },
                style = MaterialTheme.typography.titleMedium,
                color = Ink,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
            )
            MonthStep(back = false, enabled = month < maxMonth) { month = shiftMonth(month, 1) }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            for (dow in 1..7) {
                Text(
                    weekdayShort(dow),
                    Modifier.weight(1f),
                    color = Neutral700,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // month is always a valid "yyyy-MM" string, so appending "-01" gives a parseable first
        // day.
        val first = LocalDate.parse("$month-01")
        // Empty cells before the first day so that weeks start on Monday
        val lead = first.dayOfWeek.isoDayNumber - 1
        // Reads the day count from the last two characters of the value monthEnd returns.
        val days = monthEnd(month).takeLast(2).toInt()
        // null marks a blank lead cell. For example, a month that starts on Wednesday (ISO 3) gets
        // 2 nulls, and with 31 days that makes 33 cells.
        val cells = buildList<String?> {
            repeat(lead) { add(null) }
            for (day in 1..days) add("$month-${day.toString().padStart(2, '0')}")
        }
        // chunked(7) splits the cells into weeks, and the last one may be short: 33 cells give
        // four full rows and one row of five.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                cells@ for (date in week) {
                    if (date == null) {
                        // A weighted Spacer keeps a blank column the same width as a day cell.
                        Spacer(Modifier.weight(1f))
                        continue@cells
                    }
                    // Days outside min..max still render but can't be clicked, and a disabled
                    // calendar closes every day.
                    DayCell(
                        date = date,
                        selected = date == selected,
                        open = enabled && date in min..max,
                        training = date in trainingDays,
                        onClick = { onPick(date) },
                    )
                }
                // Pads a short last week so that its cells keep the one-seventh width of full
                // rows.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * One caret drawing serves both directions, turned 180 degrees for back. The 44 dp box is the
 * touch area, and the tint switches to the muted color when paging is blocked.
 */
@Composable
private fun MonthStep(back: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(Res.drawable.ic_caret_right),
            contentDescription = if (back) "Предыдущий месяц" else "Следующий месяц",
            modifier = Modifier.size(18.dp).then(if (back) Modifier.rotate(180f) else Modifier),
            tint = if (enabled) Cyan700 else Neutral400,
        )
    }
}

/**
 * Extends RowScope so that each cell takes an equal weight in its week row. Selection takes
 * priority over availability for text color, so a selected day outside the range still looks
 * selected.
 */
@Composable
private fun RowScope.DayCell(date: String, selected: Boolean, open: Boolean, training: Boolean, onClick: () -> Unit) {
    val textColor = when {
        selected -> Paper
        open -> Ink
        else -> Neutral400
    }
    Box(
        Modifier
            .weight(1f)
            .height(44.dp)
            .padding(2.dp)
            .clip(RoundedCornerShape(PoolCornerSmall))
            .background(if (selected) Cyan else Color.Transparent)
            .clickable(enabled = open, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Drops the day's leading zero, so "2024-03-05" shows "5".
            Text(
                date.takeLast(2).toInt().toString(),
                color = textColor,
                fontSize = 15.sp,
                lineHeight = 18.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // The dot marks a training day. On other days it stays in place as a transparent
            // circle, so cells with and without it line up. Its color follows the same selected,
            // open, closed order as the text.
            Box(
                Modifier
                    .padding(top = 2.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            !training -> Color.Transparent
                            selected -> Paper
                            open -> Cyan
                            else -> Neutral400
                        },
                    ),
            )
        }
    }
}

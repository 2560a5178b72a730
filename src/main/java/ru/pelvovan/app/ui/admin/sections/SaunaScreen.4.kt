package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.today

/**
 * The empty first entry pads the list so indexes 1 to 7 give Monday to Sunday; the header row
 * drops it.
 */
private val WEEK_SHORT = listOf("", "пн", "вт", "ср", "чт", "пт", "сб", "вс")

/* ── Календарь: грид недели×7 с бейджем броней в каждой дате ── */

@Composable
private fun CalendarBlock(state: SaunaState, model: SaunaViewModel) {
    // With no calendar loaded, every count is zero and no badges appear.
    val items = state.calendar?.items.orEmpty()
    val grid = monthGrid(state.month)
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PoolButton("‹", { model.shift(-1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Text(
                monthTitle("${state.month}-01").replaceFirstChar { it.uppercase() },
                modifier = Modifier.weight(1f), color = Ink, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
            PoolButton("›", { model.shift(1) }, variant = PoolButtonVariant.Secondary, compact = true)
            Spacer(Modifier.width(6.dp))
            PoolButton("Сегодня", { model.selectDay(today()) }, variant = PoolButtonVariant.Ghost, compact = true)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            WEEK_SHORT.drop(1).forEach {
                Text(it, modifier = Modifier.weight(1f), color = Neutral600, fontSize = 12.sp,
                    textAlign = TextAlign.Center)
            }
        }
        // Each chunk becomes one row of seven equal-width cells, so monthGrid must return a
        // multiple of seven dates; a short last chunk would stretch its cells.
        grid.chunked(7).forEach { week ->
            Row(verticalAlignment = Alignment.Top) {
                week.forEach { iso ->
                    val count = items.count { it.day == iso }
                    // Any booking still "new" or "prepay" turns the badge magenta, even if other
                    // bookings that day are settled.
                    val hasPending = items.any { it.day == iso && (it.status == "new" || it.status == "prepay") }
                    // Dates are "yyyy-MM-dd" and state.month is "yyyy-MM", so the first seven
                    // characters tell whether a cell belongs to the shown month. Cells of
                    // neighbouring months get a fainter tint.
                    val inMonth = iso.take(7) == state.month
                    val selected = iso == state.day
                    Column(
                        Modifier
                            .weight(1f).height(52.dp).padding(1.dp)
                            .background(
                                when {
                                    // The selection tint wins over the month tint, so a selected
                                    // day outside the month still stands out.
                                    selected -> Cyan100
                                    else -> Neutral200.copy(alpha = if (inMonth) 0.45f else 0.15f)
                                },
                                RoundedCornerShape(4.dp),
                            )
                            .then(
                                if (selected) Modifier.border(2.dp, Cyan700, RoundedCornerShape(4.dp))
                                else Modifier,
                            )
                            .clickable { model.selectDay(iso) }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // "05" is shown as "5".
                        Text(
                            iso.takeLast(2).trimStart('0'),
                            color = if (iso == today()) Cyan700 else if (inMonth) Ink else Neutral600,
                            fontSize = 13.sp, fontWeight = if (iso == today()) FontWeight.Bold else FontWeight.Normal,
                        )
                        // The badge is a single clipped line so a long plural cannot grow the
                        // fixed 52dp cell.
                        if (count > 0) Text(
                            plural(count, "бронь", "брони", "броней"),
                            color = if (hasPending) Magenta700 else Cyan700,
                            fontSize = 9.5.sp, lineHeight = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Clip,
                        )
                    }
                }
            }
        }
    }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.data.remote.LaneGridBooking
import ru.pelvovan.app.ui.common.laneFill
import ru.pelvovan.app.ui.common.laneInk

/**
 * The second line shows the start time only when the booking starts after its row begins.
 */
@Composable
private fun BookingCellBox(
    row: TimeRow,
    b: LaneGridBooking,
    hit: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .background(laneFill)
            .then(if (hit) Modifier.border(2.dp, Cyan700) else Modifier)
            .clickable(onClick = onClick).padding(horizontal = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                b.coachLastName?.takeIf { it.isNotBlank() } ?: "бронь",
                color = laneInk, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, lineHeight = 16.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Название или время начала — вторая строка.
            Text(
                b.title?.takeIf { it.isNotBlank() }
                    ?: if (b.startTime != row.from) b.startTime else "бронь",
                color = laneInk, fontSize = 10.sp, lineHeight = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


/**
 * Какие споты строки попадают в колонку дорожки `lane`.
 *  • споты с дорожкой, перекрывающие колонку `lane` (с учётом span), — все, по порядку rank;
 *  • иначе споты без дорожки заполняют СВОБОДНЫЕ от спотов с дорожкой дорожки по порядку rank.
 */
private fun spotsAt(
    spots: List<WeekSpot>, rows: List<TimeRow>, rowIndex: Int, lane: Int, lanes: List<Int>,
): List<WeekSpot> {
    val here = spots.filter { rowsOfSpot(rows, it).let { r -> rowIndex in r } }
    // Споты с дорожкой, перекрывающие колонку lane.
    val events = here.filter { it.lane != null }
    // A span below 1 counts as 1, e.g. lane 2 with span 2 covers lanes 2 and 3.
    val covering = events.filter { it.lane!! <= lane && lane < it.lane!! + maxOf(it.span, 1) }
    if (covering.isNotEmpty()) return covering.sortedBy { it.rank }
    // Дорожки, занятые спотами с дорожкой; споты без дорожки туда не ставятся.
    val eventLanes = buildSet { events.forEach { s -> for (l in s.lane!!..(s.lane!! + maxOf(s.span, 1) - 1)) add(l) } }
    val freeLanes = lanes.filter { it !in eventLanes }
    // If the lane is taken by a laned spot, the index is -1 and the result is empty. Unlaned spots
    // beyond the free lanes get no cell.
    val restIdx = freeLanes.indexOf(lane)
    return here.filter { it.lane == null }.sortedBy { it.rank }.getOrNull(restIdx)?.let { listOf(it) } ?: emptyList()
}


/** Диапазон строк сетки, покрываемых спотом: от старта до конца фактической длительности. */
private fun rowsOfSpot(rows: List<TimeRow>, spot: WeekSpot): IntRange {
    val r0 = rowOfTime(rows, spot.startTime)
    if (spot.kind == null) return r0..r0                    // без kind — ровно одна строка
    // A missing end time means 45 minutes from the start row, e.g. 540 becomes 585.
    val endM = spot.endTime?.split(':')?.let { (it.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (it.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0) } ?: (rows[r0].minutes + 45)
    var r1 = r0
    // The end is exclusive, so a row starting exactly at the end is not covered.
    rows.forEachIndexed { i, row -> if (i > r0 && row.minutes < endM) r1 = i }
    return r0..r1
}


/**
 * Returns the last row whose start is at or before the time; earlier times go to row 0. Unparsable
 * fields count as 0, and only the first two characters of the minutes count, e.g. "09:30" is 570.
 */
private fun rowOfTime(rows: List<TimeRow>, time: String): Int {
    val m = time.split(':').let { (it.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (it.getOrNull(1)?.take(2)?.toIntOrNull() ?: 0) }
    var idx = 0
    rows.forEachIndexed { i, r -> if (m >= r.minutes) idx = i }
    return idx
}

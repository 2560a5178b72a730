package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.PoolScreenPadding

@Composable
private fun WeekLaneHeader(lanes: List<Int>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding)
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Matches the 54.dp time label column in WeekGridRow so each lane header sits above its
        // own column of cells.
        Spacer(Modifier.width(54.dp))
        // Each lane gets an equal weight of 1f, the same as the cells below, so headers and cells
        // line up column by column.
        lanes.forEach { lane ->
            Text(
                text = "дор. $lane",
                modifier = Modifier.weight(1f),
                color = Neutral600,
                fontSize = 11.sp,
                letterSpacing = 0.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        }
    }
}

@Composable
private fun WeekGridRow(
    row: TimeRow,
    rowIndex: Int,
    rows: List<TimeRow>,
    lanes: List<Int>,
    spots: List<WeekSpot>,
    focus: String?,
    onCell: (Int, List<WeekSpot>) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = PoolScreenPadding, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            row.from,
            modifier = Modifier.width(54.dp),
            color = Neutral600,
            fontSize = 12.5.sp,
            lineHeight = 16.sp
        )
        lanes.forEach { lane ->
            val cellSpots = spotsAt(spots, rows, rowIndex, lane, lanes)
            // A null focus highlights nothing, and spots with a null item never match, so only
            // cells holding the focused session are marked.
            val isFocused = focus != null && cellSpots.any { it.item?.sessionId == focus }
            // The click reports the lane together with the spots already computed for this cell.
            WeekCellBox(
                row = row,
                cellSpots = cellSpots,
                focused = isFocused,
                modifier = Modifier.weight(1f),
                onClick = { onCell(lane, cellSpots) }
            )
        }
    }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.PoolScreenPadding

@Composable
private fun WeekLegend() {
    Column(
        modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // FlowRow wraps the four chips onto more rows when the width runs out; the 4dp vertical
        // spacing applies only between those wrapped rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            LegendChip("Цветной фон", "группа в ячейке")
            LegendChip("Штриховка ⟋", "личная запись (тренер)")
            LegendChip("Красный контур", "меньше 3 мест свободно")
            LegendChip("Плашка ⇄ N-й", "перенос")
        }
        // The 8dp top padding keeps this hint apart from the last chip row, however many rows the
        // chips wrap into.
        Text(
            "Нажмите на клетку — там группа, кто ведёт, причина отмены или переноса.",
            color = Neutral600,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

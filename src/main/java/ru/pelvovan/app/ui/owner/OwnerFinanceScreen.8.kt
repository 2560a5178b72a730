package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Cyan400
import ru.pelvovan.app.core.design.Neutral400
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolCornerTiny
import ru.pelvovan.app.data.remote.FinanceMonth

// Monthly income and expense chart: paired bars per month, month labels and a legend.
@Composable
private fun MonthlyChart(monthly: List<FinanceMonth>) {
    // Amounts that don't parse count as zero rather than failing the chart.
    val inc = monthly.map { it.income.toDoubleOrNull() ?: 0.0 }
    val exp = monthly.map { it.expense.toDoubleOrNull() ?: 0.0 }
    // An empty list gives null here and falls to 0.0, which shows the no-activity message. The
    // guard below also keeps the divisions from dividing by zero.
    val maxv = (inc + exp).maxOrNull() ?: 0.0
    if (maxv <= 0.0) {
        Text("За год движения денег не было.", color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(72.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        monthly.indices.forEach { i ->
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Both bars share one maximum so income and expense compare on the same scale,
                // e.g. 500 against a max of 2000 gives 0.25, an 18dp bar.
                Bar(inc[i] / maxv, Cyan400, Modifier.weight(1f))
                Bar(exp[i] / maxv, Neutral400, Modifier.weight(1f))
            }
        }
    }
    // Same weight and 4dp spacing as the bar row, so each label sits under its pair of bars.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keeps the last two characters and drops a leading zero, e.g. "2024-03" becomes "3".
        monthly.forEach { m ->
            Text(
                m.month.takeLast(2).trimStart('0'),
                modifier = Modifier.weight(1f),
                color = Neutral700,
                fontSize = 9.5.sp,
                lineHeight = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
    FlowRow(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Cyan400))
            Text("приходы", color = Neutral700, fontSize = 12.sp, lineHeight = 15.5.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Neutral400))
            Text("расходы", color = Neutral700, fontSize = 12.sp, lineHeight = 15.5.sp)
        }
    }
}

@Composable
private fun Bar(fraction: Double, color: Color, modifier: Modifier = Modifier) {
    // Negative fractions clamp to zero height, and 72.0 matches the 72dp chart row, so a fraction
    // of 1.0 fills it exactly.
    val h = (fraction.coerceIn(0.0, 1.0) * 72.0).toFloat().dp
    // Non-zero values stay visible as at least a 1dp bar.
    val height = if (fraction > 0.0 && h < 1.dp) 1.dp else h
    Box(modifier.height(height).clip(RoundedCornerShape(PoolCornerTiny)).background(color))
}

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.MoneyRow

// Totals block of the money screen: sums the paid and pending amounts for a month across
// the given rows and draws the two totals with a note about the number of children.
@Composable
private fun MoneyTotals(rows: List<MoneyRow>, month: String) {
    val paid = rows.sumOf { it.paid[month]?.amount ?: 0.0 }
    val pending = rows.sumOf { row ->
        val paidAmount = row.paid[month]?.amount ?: 0.0
        val billed = row.billed[month] ?: row.price
        // Billed amount (if missing, the price) applies only once something is paid; unpaid rows
        // owe the full price. Example: price 3000, billed 2500: unpaid gives 3000 pending; 1000
        // paid gives 1500.
        val required = if (paidAmount > 0) billed else row.price
        // Overpayment is clamped to zero so it never lowers the pending sum of other rows.
        if (required > paidAmount) required - paidAmount else 0.0
    }
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            Column {
                Text("Получено", color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp)
                // toLong() drops the fraction, so 1499.9 shows as 1499.
                Text(paid.toLong().money(), color = Ink, style = MaterialTheme.typography.titleMedium)
            }
            Column {
                Text("Ожидается", color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp)
                // Highlighted only while something is outstanding.
                Text(pending.toLong().money(), color = if (pending > 0) Magenta700 else Ink, style = MaterialTheme.typography.titleMedium)
            }
        }
        Text("${rows.size.plural("ребёнок", "ребёнка", "детей")} в списке. Ожидаемое считает цену за второго ребёнка и учтённый перерасчёт.", Modifier.padding(top = 8.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

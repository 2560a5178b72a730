package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.ChurnMonth
import ru.pelvovan.app.data.remote.ExpenseItem

@Composable
private fun ChurnRow(month: ChurnMonth) {
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            // Appends day 01 so a month key can be formatted as a date; if monthTitle returns
            // blank, the raw month value is shown instead.
            val label = monthTitle("${month.month}-01").ifBlank { month.month }
            Text(label, color = Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            // The phrase form follows the grammatical count of month.active.
            Text(
                "${plural(month.active, "человек ходил", "человека ходили", "человек ходили")}",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Only a positive churn count is shown as a loss, with a true minus sign (U+2212) and the
        // accent color; zero or a negative count shows a plain neutral "0".
        Text(
            if (month.churned > 0) "\u2212${month.churned}" else "0",
            color = if (month.churned > 0) Magenta700 else Neutral700,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun ExpenseRow(item: ExpenseItem) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            // A blank category still gets a visible placeholder label.
            Text(
                item.category.ifBlank { "Без статьи" },
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                money(item.amount),
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
        }
        // Null and blank parts are dropped, so separators never surround an empty field.
        val meta = listOfNotNull(
            item.spentOn?.let { formatDate(it) },
            item.coachName?.takeIf { it.isNotBlank() },
            item.groupName?.takeIf { it.isNotBlank() },
            item.comment?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        // With no details at all, the row stays a single line.
        if (meta.isNotBlank()) {
            Text(meta, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

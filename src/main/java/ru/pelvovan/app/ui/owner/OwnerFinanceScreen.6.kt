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
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.LtvRow

// Строка списка LTV: имя, сумма оплат, число платежей со средним в месяц,
// контакт и последний визит.
@Composable
private fun LtvRowView(row: LtvRow) {
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            // Weight 1f gives the name all width left after the amount, so a long name wraps
            // instead of pushing the sum off the row.
            Text(
                text = row.athleteName.ifBlank { "Без имени" },
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            // Keeps the sum apart from the name even when the name fills its whole share.
            Spacer(Modifier.width(8.dp))
            Text(
                text = money(row.totalPaid),
                color = Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
        }
        Text(
            text = plural(row.payments, "платёж", "платежа", "платежей") +
                " · " + money(row.avgPerMonth) + " в месяц",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The contact is dropped when null or blank, so no stray separator appears; the visit part
        // is never null, so this line always has text.
        Text(
            text = listOfNotNull(
                row.contactName?.takeIf { it.isNotBlank() },
                row.lastVisit?.let { "последний раз был " + formatDate(it) } ?: "ни разу не приходил",
            ).joinToString(" · "),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

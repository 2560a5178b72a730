package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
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
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.CoachMoney

/** One coach's row: name, income minus payroll, sessions and rating tags. */
@Composable
internal fun CoachMoneyRow(money: CoachMoney) {
    // Income and payroll arrive as strings, and an unparseable value counts as 0.0, so the balance
    // treats it as zero instead of failing.
    val income = money.income.toDoubleOrNull() ?: 0.0
    val payroll = money.payroll.toDoubleOrNull() ?: 0.0
    // The balance can go negative. For example, income "1500" and payroll "2000" give -500.0.
    val balance = income - payroll
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = money.coachName.ifBlank { "Без имени" },
                color = Ink,
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // toLong() truncates toward zero, so -500.7 is shown as -500. A negative balance is
            // drawn in magenta700.
            Text(
                text = money(balance.toLong()),
                color = if (balance < 0) Magenta700 else Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            "${plural(money.sessions, "тренировка", "тренировки", "тренировок")} · " +
                plural(money.attendances, "посещение", "посещения", "посещений"),
            color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
        )
        Text(
            "доход ${money(money.income)} · зарплата ${money(money.payroll)} · выплачено ${money(money.paidOut)}",
            color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
        )
        // The FlowRow is only added when at least one tag will render, so no empty padded row
        // appears.
        if (money.rating != null || money.negativeReviews > 0) {
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A rating of 4.0 or above is tagged Ok, and anything lower is tagged Wait.
                money.rating?.let { r ->
                    Tag("оценка $r", if (r >= 4.0) RowStatus.Ok else RowStatus.Wait)
                }
                if (money.negativeReviews > 0) {
                    Tag(plural(money.negativeReviews, "жалоба", "жалобы", "жалоб"), RowStatus.Crit)
                }
            }
        }
    }
}

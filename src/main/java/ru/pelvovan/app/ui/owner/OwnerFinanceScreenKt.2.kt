package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.FinanceReport

// Header, period picker, status notice and the summary figures of the report.
@Composable
private fun LazyItemScope.FinanceOverview(
    report: FinanceReport,
    onBack: () -> Unit,
    model: OwnerFinanceViewModel,
    state: State<OwnerFinanceState>,
) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // The subtitle shows the range of the loaded report, not the dates being edited.
        ScreenHeader("Финансы", periodText(report.from, report.to), onBack)
        PoolSegment(
            FinancePeriod.entries.toList(),
            state.value.period,
            { it.title },
            model::onPeriodSelected,
            Modifier.fillMaxWidth(),
        )
        // The date fields appear only for the Custom period.
        if (state.value.period == FinancePeriod.Custom) {
            Spacer(Modifier.height(12.dp))
            DateField(state.value.from, model::onFromChanged, "С")
            Spacer(Modifier.height(10.dp))
            DateField(state.value.to, model::onToChanged, "По")
        }
        // An error takes precedence over an informational message; blank text shows nothing.
        val notice = (state.value.error ?: state.value.message)?.takeUnless { it.isBlank() }
        // A non-null but blank error also hides the message, because the fallback to message
        // happens before the blank check.
        if (notice != null) {
            Text(
                notice,
                Modifier.padding(top = 10.dp),
                color = if (state.value.error != null) Magenta700 else Cyan700,
                fontSize = 14.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The income caption picks its word form from paymentsCount. Equal weights split each
            // row into two columns of the same width.
            Stat("Доход", report.income.toLong().money(), report.paymentsCount.plural("платёж", "платежа", "платежей"), Modifier.weight(1f))
            Stat("Расход", report.expense.toLong().money(), "за выбранный период", Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Zero profit counts as being in the plus. toLong() drops the fraction toward zero
            // before formatting, so 1234.9 shows as 1234 and -0.5 shows as 0.
            Stat("Прибыль", report.profit.toLong().money(), if (report.profit >= 0.0) "бассейн в плюсе" else "расходы выше дохода", Modifier.weight(1f))
            // A null margin shows a dash instead of a percentage.
            Stat("Рентабельность", report.marginPercent?.let { "$it %" } ?: "—", "доля прибыли в выручке", Modifier.weight(1f))
        }
    }
}

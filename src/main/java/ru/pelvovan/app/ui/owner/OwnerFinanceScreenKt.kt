package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.data.remote.FinanceReport
import ru.pelvovan.app.data.remote.OwnerFinance

// Lazy list content of the owner's finance screen: report header, categories,
// monthly chart, coaches, LTV, churn, expenses and footer.
private fun LazyListScope.ownerFinanceSections(
    report: FinanceReport,
    finance: OwnerFinance,
    onCrm: () -> Unit,
    model: OwnerFinanceViewModel,
    reportState: State<*>,
    summaryState: MutableState<*>,
) {
    item { financeReportItem(report, onCrm, model, reportState) }

    // Only categories with a positive amount are listed
    val categories = report.byCategory.filter { (it.amount.toDoubleOrNull() ?: 0.0) > 0.0 }
    // An amount that fails to parse counts as zero, so its category is dropped too; the kicker is
    // emitted only when rows follow it.
    if (categories.isNotEmpty()) {
        item { CategoryKicker() }
        // Every section shares one lazy list, so keys carry a section prefix to stay distinct; a
        // repeated category name would still give a duplicate key, which Compose rejects.
        items(categories, key = { "cat-" + it.name }) { category ->
            CategoryRow(category, report)
        }
    }

    if (report.monthly.size > 1) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Год по месяцам")
                MonthlyChart(report.monthly)
            }
        }
    }

    if (finance.byCoach.isNotEmpty()) {
        item { CoachKicker() }
        items(finance.byCoach, key = { "coach-" + it.coachId }) { coach ->
            CoachMoneyRow(coach)
        }
    }

    val ltv = finance.ltv
    // A null LTV and an empty item list both drop the whole section, note included.
    if (ltv != null && ltv.items.isNotEmpty()) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Кто сколько принёс")
                Text(
                    ltvNote(ltv.summary),
                    color = Neutral700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        items(ltv.items, key = { "ltv-" + it.athleteId }) { row ->
            LtvRowItem(row)
        }
    }

    // Months without active or churned athletes are skipped
    val churn = finance.churn.filter { it.active > 0 || it.churned > 0 }
    if (churn.isNotEmpty()) {
        item { ChurnKicker() }
        items(churn, key = { "churn-" + it.month }) { month ->
            ChurnRow(month)
        }
    }

    item { financeSummaryItem(finance, summaryState) }

    // Unlike the other sections, expenses keep a placeholder when empty instead of disappearing.
    if (finance.expenses.isEmpty()) {
        item { ExpensesEmpty() }
    } else {
        items(finance.expenses, key = { "expense-" + it.id }) { expense ->
            ExpenseRow(expense)
        }
    }

    item { FinanceListFooter() }
}

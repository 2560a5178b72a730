/*
 * Builds the owner's finance screen as lazy list items from a FinanceReport and an OwnerFinance,
 * in a fixed order. FinanceOverview reads the view model's state for the period, dates and
 * notices, and sends the user's choices back to the model through its callbacks. periodText and
 * ltvNote build the Russian subtitle and note strings. Item keys carry a per-section prefix so
 * that ids from different lists can share one lazy list.
 */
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
import ru.pelvovan.app.data.remote.LtvSummary
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.formatDate

// Lazy list content of the owner's finance screen: report header, categories,
// monthly chart, coaches, LTV, churn, expenses and footer.
internal fun LazyListScope.ownerFinanceSections(
    report: FinanceReport,
    finance: OwnerFinance,
    onBack: () -> Unit,
    model: OwnerFinanceViewModel,
    reportState: State<OwnerFinanceState>,
    newExpenseOpen: MutableState<Boolean>,
) {
    // The overview is always the first item; it gets the model and its state so that changing the
    // period or dates reaches the view model.
    item { FinanceOverview(report, onBack, model, reportState) }

    // Only categories with a positive amount are listed
    val categories = report.byCategory.filter { (it.amount.toDoubleOrNull() ?: 0.0) > 0.0 }
    // The section header is added only when at least one row follows, so an empty section shows no
    // header.
    if (categories.isNotEmpty()) {
        item(content = ComposableSingletonsOwnerFinanceScreenKt.expensesHeaderItem)
        // Lazy list keys must be unique across the whole list; the "cat-" prefix keeps a category
        // name apart from coach, LTV, churn and expense keys, but two categories with the same
        // name would still clash.
        items(categories, key = { "cat-" + it.name }) { category ->
            CategoryShareRow(category, report.expense)
        }
    }

    // The chart is shown only when there are at least two months of data.
    if (report.monthly.size > 1) {
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                SectionKicker("Год по месяцам")
                MonthlyChart(report.monthly)
            }
        }
    }

    // The coaches header and rows appear only when byCoach has entries.
    if (finance.byCoach.isNotEmpty()) {
        item(content = ComposableSingletonsOwnerFinanceScreenKt.coachesHeaderItem)
        items(finance.byCoach, key = { "coach-" + it.coachId }) { coach ->
            CoachMoneyRow(coach)
        }
    }

    val ltv = finance.ltv
    // A null ltv or an empty item list skips both the explanatory note and the rows.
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
            LtvRowView(row)
        }
    }

    // Months without active or churned athletes are skipped
    val churn = finance.churn.filter { it.active > 0 || it.churned > 0 }
    // The filter runs first, so a churn list made only of zero months hides the whole section,
    // header included.
    if (churn.isNotEmpty()) {
        item(content = ComposableSingletonsOwnerFinanceScreenKt.churnHeaderItem)
        items(churn, key = { "churn-" + it.month }) { month ->
            ChurnRow(month)
        }
    }

    // The add item is shown even when there are no expenses; it shares the newExpenseOpen state
    // with the caller.
    item { OwnerFinanceAddItem(finance, newExpenseOpen) }

    // An empty expense list gets a single placeholder item instead of rows.
    if (finance.expenses.isEmpty()) {
        item(content = ComposableSingletonsOwnerFinanceScreenKt.noExpensesItem)
    } else {
        items(finance.expenses, key = { "expense-" + it.id }) { expense ->
            ExpenseRow(expense)
        }
    }

    // The spacer is always the last item in the list.
    item(content = ComposableSingletonsOwnerFinanceScreenKt.spacerItem)
}

// Header, period picker, status notice and the summary figures of the report.
@Composable
private fun LazyItemScope.FinanceOverview(
    report: FinanceReport,
    onBack: () -> Unit,
    model: OwnerFinanceViewModel,
    state: State<OwnerFinanceState>,
) {
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        ScreenHeader("Финансы", periodText(report.from, report.to), onBack)
        // Every FinancePeriod entry becomes a segment; the selected one comes from state, and a
        // tap calls choosePeriod.
        PoolSegment(
            FinancePeriod.entries.toList(),
            state.value.period,
            { it.title },
            model::choosePeriod,
            Modifier.fillMaxWidth(),
        )
        // The start and end date fields are shown only for the Custom period.
        if (state.value.period == FinancePeriod.Custom) {
            Spacer(Modifier.height(12.dp))
            DateField(state.value.from, model::setFrom, "С")
            Spacer(Modifier.height(10.dp))
            DateField(state.value.to, model::setTo, "По")
        }
        // An error takes precedence over an informational message; blank text shows nothing.
        val notice = (state.value.error ?: state.value.message)?.takeUnless { it.isBlank() }
        if (notice != null) {
            // The colour depends only on whether an error is present, so an informational message
            // is shown in Cyan700.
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
            Stat("Доход", money(report.income.toLong()), plural(report.paymentsCount, "платёж", "платежа", "платежей"), Modifier.weight(1f))
            Stat("Расход", money(report.expense.toLong()), "за выбранный период", Modifier.weight(1f))
        }
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // toLong truncates toward zero, so a profit of 1234.99 is shown as 1234; a profit of
            // exactly zero still gets the "в плюсе" subtitle.
            Stat("Прибыль", money(report.profit.toLong()), if (report.profit >= 0.0) "бассейн в плюсе" else "расходы выше дохода", Modifier.weight(1f))
            // A null margin is shown as a dash instead of a percentage.
            Stat("Рентабельность", report.marginPercent?.let { "$it %" } ?: "—", "доля прибыли в выручке", Modifier.weight(1f))
        }
    }
}

/** Период отчёта для подзаголовка: «1 июля — 31 июля»; без границ — текущий месяц. */
private fun periodText(from: String?, to: String?): String {
    // A null or blank bound counts as missing; only non-blank values go through formatDate.
    val start = from?.takeIf { it.isNotBlank() }?.let { formatDate(it) }
    val end = to?.takeIf { it.isNotBlank() }?.let { formatDate(it) }
    // With both bounds the result is "start — end". With only one bound, it is prefixed with "с"
    // or "по". With neither, it falls back to the current-month text.
    return when {
        start != null && end != null -> "$start — $end"
        start != null -> "с $start"
        end != null -> "по $end"
        else -> "за текущий месяц"
    }
}

/** Пояснение к списку «Кто сколько принёс»: средний доход с клиента, срок и по скольким клиентам. */
private fun ltvNote(summary: LtvSummary?): String {
    // Each part is kept only when its field is non-null, and a zero client count is dropped as
    // well.
    val parts = listOfNotNull(
        summary?.avgLtv?.let { "в среднем клиент приносит ${money(it)}" },
        summary?.avgLifetimeMonths?.let { "ходит $it мес." },
        summary?.clients?.takeIf { it > 0 }?.let { "посчитано по ${plural(it, "клиенту", "клиентам", "клиентам")}" },
    )
    val head = "Больше всех заплатившие за всё время."
    // The parts are joined with " · " and the first letter is capitalised because it follows a
    // full stop. For example, a lone "ходит 3 мес." becomes "Больше всех заплатившие за всё время.
    // Ходит 3 мес."
    return if (parts.isEmpty()) head else head + " " + parts.joinToString(" · ").replaceFirstChar { it.uppercase() }
}

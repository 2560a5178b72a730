package ru.pelvovan.app.ui.owner

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolRefreshBox
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.OwnerFinance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.ui.common.moneyKop
import ru.pelvovan.app.core.design.today
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import ru.pelvovan.app.core.design.ThinProgressBar
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.data.remote.ExpenseCategory
import ru.pelvovan.app.data.remote.FinanceCategoryTotal
import androidx.compose.foundation.layout.FlowRow
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.CoachMoney
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.LtvRow
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.data.remote.ChurnMonth
import ru.pelvovan.app.data.remote.ExpenseItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import ru.pelvovan.app.core.design.Cyan400
import ru.pelvovan.app.core.design.Neutral400
import ru.pelvovan.app.core.design.PoolCornerTiny
import ru.pelvovan.app.data.remote.FinanceMonth

@Composable
fun OwnerFinanceScreen(
    viewModel: OwnerFinanceViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The flag is kept as the MutableState itself, not only as a delegated var, so it can be
    // handed to code that opens the form. Because it is created with remember, it lasts only as
    // long as this composition.
    val newExpense = remember { mutableStateOf(false) }
    var showNewExpense by newExpense

    // The new-expense form replaces the whole screen while it is open
    if (showNewExpense) {
        // Returning early skips PoolBackHandler and the report. While the form is open, its own
        // header back action is the only thing here that closes it.
        OwnerNewExpenseScreen(viewModel) { showNewExpense = false }
        return
    }
    PoolBackHandler(onBack = onBack)
    val data = state.data
    // A spinner appears only on the first load. A refresh that happens while data already exists
    // keeps the old report visible, and PoolRefreshBox shows the progress instead.
    if (state.loading && data == null) {
        Loading()
        return
    }
    // This branch is reached when loading has finished without any data. A null or blank error
    // message falls back to the generic connectivity hint.
    if (data == null) {
        ErrorState(
            "Отчёт не загрузился",
            state.error?.takeIf { it.isNotBlank() } ?: "Проверьте связь с бассейном",
            onRetry = viewModel::refresh,
        )
        return
    }
    val report = data.report

    // This wraps the current state in a State object whose value always reflects the latest
    // recomposition. Lambdas created inside lazy items can then read fresh data without being
    // rebuilt.
    val stateHolder = rememberUpdatedState(state)

    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::refresh) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The report, the full data, the back callback, the view model, the state holder and
            // the form flag all go to one builder that adds the list's items.
            ownerFinanceSections(report, data, onBack, viewModel, stateHolder, newExpense)
        }
    }
}

// --- секция «Внести расход» ------------------------------------------------

@Composable
internal fun OwnerFinanceAddItem(finance: OwnerFinance, visible: MutableState<Boolean>) {
    // The button is disabled when the category list is empty, because the form would have nothing
    // to select. In that case the hint below explains where categories come from.
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // «РАСХОДЫ ЗА ПЕРИОД» кикер → кнопка создания расхода.
        SectionKicker("Расходы за период")
        PoolButton(
            text = "Внести расход",
            onClick = { visible.value = true },
            variant = PoolButtonVariant.Secondary,
            enabled = finance.categories.isNotEmpty(),
        )
        if (finance.categories.isEmpty()) {
            Text(
                "Статей расхода нет — их заводят в кабинете на сайте.",
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Добавление расхода владельцем: сумма, дата, комментарий, статья и —
 * для выплаты зарплаты — тренер-получатель.
 */
@Composable
private fun OwnerNewExpenseScreen(model: OwnerFinanceViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // Справочники статей и тренеров приходят вместе с данными учёта.
    val categories = state.data?.categories ?: emptyList()
    val coaches = state.data?.coaches ?: emptyList()

    // The remember call has no keys, so the first category is picked only on the first
    // composition. If categories are still empty at that moment, the selection stays null until
    // the user taps a radio.
    val categoryState = remember { mutableStateOf(categories.firstOrNull()) }
    // Coach ids are Strings here, and null means no recipient is chosen.
    val coachState = remember { mutableStateOf<String?>(null) }
    val amountState = remember { mutableStateOf("") }
    val dateState = remember { mutableStateOf(today()) }
    val commentState = remember { mutableStateOf("") }

    val category = categoryState.value
    // Сумма в рублях либо null, если ввод не разбирается как число.
    val rub = amountState.value.replace(',', '.').trim().toDoubleOrNull()
    // Для выплаты зарплаты нужен выбранный тренер — без него кнопка недоступна.
    val payout = category?.kind == "salary"
    val salaryOk = !payout || coachState.value != null
    // All three conditions must hold. For example, a salary category with the amount 500 but no
    // coach chosen gives salaryOk false, so ready is false.
    val ready = category != null && rub != null && rub > 0 && salaryOk

    val scroll = rememberScrollState()
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll)) {
        Column(modifier = Modifier.padding(horizontal = PoolScreenPadding)) {
            ScreenHeader("Новый расход", "попадёт в отчёт за период", onBack)
            PoolField(
                amountState.value,
                { value ->
                    // Только цифры, запятая и точка — прочие символы отбрасываем на входе.
                    amountState.value = value.filter { it.isDigit() || it == ',' || it == '.' }
                },
                "Сумма, ₽",
                placeholder = "0",
                modifier = Modifier.fillMaxWidth(),
                keyboardType = KeyboardType.Number,
            )
            Spacer(Modifier.height(14.dp))
            DateField(dateState.value, { dateState.value = it }, "Дата расхода")
            Spacer(Modifier.height(14.dp))
            PoolField(
                commentState.value,
                { v -> commentState.value = v },
                "Комментарий",
                placeholder = "за что заплатили",
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "Статья",
                color = Ink.copy(alpha = 0.7f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // При смене статьи сбрасываем выбранного тренера.
        categories.forEach { item ->
            PoolRadio(category?.id == item.id, {
                categoryState.value = item
                coachState.value = null
            }, item.name, expenseKindText(item.kind))
        }
        // The recipient section appears only for salary categories. Switching to another kind
        // hides it, and the radio handler above has already cleared the coach.
        if (payout) {
            Column(
                modifier = Modifier.padding(
                    start = PoolScreenPadding,
                    top = 14.dp,
                    end = PoolScreenPadding,
                    bottom = 0.dp,
                ),
            ) {
                Text(
                    "Кому выплата",
                    color = Ink.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // With no coaches, coachState can never become non-null. For a salary category
            // salaryOk then stays false and the button stays disabled, which this warning
            // explains.
            if (coaches.isEmpty()) {
                Text(
                    "Список тренеров не загрузился — выплату без получателя вносить нельзя.",
                    modifier = Modifier.padding(
                        horizontal = PoolScreenPadding,
                        vertical = 8.dp,
                    ),
                    color = Magenta700,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
            coaches.forEach { coach ->
                PoolRadio(coachState.value == coach.coachId, {
                    coachState.value = coach.coachId
                }, coach.name, coach.ratePerSession?.let { "ставка ${money(it)} за тренировку" } ?: "ставка не задана")
            }
        }
        Column(
            modifier = Modifier.padding(horizontal = PoolScreenPadding, vertical = 14.dp),
        ) {
            // The label keeps the fractional part, so it shows the same sum that is submitted. The
            // label also appears while the button is still disabled.
            val amountLabel = rub?.let { " · ${moneyKop(it)}" } ?: ""
            PoolButton("Внести$amountLabel", {
                // category равна null только при недоступной кнопке.
                val item = category ?: return@PoolButton
                submit(
                    model = model,
                    amountRub = rub,
                    category = item,
                    date = dateState.value,
                    comment = commentState.value,
                    // Для прочих расходов coachId не передаётся.
                    coachId = coachState.value.takeIf { item.kind == "salary" },
                    onDone = onBack,
                )
            }, enabled = ready, fullWidth = true)
        }
        Spacer(Modifier.height(28.dp))
    }
}

/** Вносит расход и закрывает форму; сумма без разбора уходит нулём. */
private fun submit(
    model: OwnerFinanceViewModel,
    amountRub: Double?,
    category: ExpenseCategory,
    date: String,
    comment: String,
    coachId: String?,
    onDone: () -> Unit,
) {
    // Category, amount, date, optional coach id and comment are handed to the view model in that
    // argument order. The form is then closed through onDone as soon as this call returns.
    model.addExpense(category.id, amountRub ?: 0.0, date, coachId, comment)
    onDone()
}

/** Вид статьи расхода: выплата зарплаты или прочий расход. */
internal fun expenseKindText(kind: String?): String = when (kind) {
    "salary" -> "зарплата"
    else -> "прочий расход"
}

@Composable
internal fun CategoryShareRow(total: FinanceCategoryTotal, maxAmount: Double) {
    // An unparseable amount counts as 0, which gives an empty bar and 0 %.
    val amount = total.amount.toDoubleOrNull() ?: 0.0
    // The bar fraction is measured against maxAmount, which callers fill with the report's total
    // expense, so two equal categories read 50 % each. A zero or negative maxAmount gives 0 and
    // avoids dividing by zero.
    val fraction = if (maxAmount > 0) (amount / maxAmount).toFloat() else 0f
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = total.name,
                color = Ink,
                fontSize = 15.5.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = money(total.amount),
                color = Ink,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Percent is truncated, not rounded: amount 333 of 1000 gives 0.333 and shows "33 %".
        Text(
            text = "${expenseKindText(total.kind)} · ${(fraction * 100).toInt()} % расходов",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(7.dp))
        ThinProgressBar(fraction)
    }
}

/** One coach's row: name, income minus payroll, sessions and rating tags. */
@Composable
internal fun CoachMoneyRow(money: CoachMoney) {
    // Both sides of the balance default to 0 on unparseable text. For example, an unreadable
    // payroll makes the balance equal the full income.
    val income = money.income.toDoubleOrNull() ?: 0.0
    val payroll = money.payroll.toDoubleOrNull() ?: 0.0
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
            // toLong truncates toward zero. Income 1500.75 minus payroll 1000 shows 500, and a
            // balance of -0.5 prints as 0 while the colour check below still sees a negative
            // value.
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
        // The tag row is built only when there is at least one tag to show. This avoids an empty
        // FlowRow with its top padding.
        if (money.rating != null || money.negativeReviews > 0) {
            FlowRow(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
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

// Строка списка LTV: имя, сумма оплат, число платежей со средним в месяц,
// контакт и последний визит.
@Composable
internal fun LtvRowView(row: LtvRow) {
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = row.athleteName.ifBlank { "Без имени" },
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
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
        // A blank or null contact name is left out. The visit part always produces text, using a
        // fallback phrase for no visits, so this line is never empty.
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

@Composable
internal fun ChurnRow(month: ChurnMonth) {
    Row(Modifier.fillMaxWidth().poolBlock(), verticalAlignment = Alignment.Bottom) {
        Column(Modifier.weight(1f)) {
            // The month string gets "-01" appended to form a full day for monthTitle. If
            // monthTitle returns blank, the raw month string is shown instead.
            val label = monthTitle("${month.month}-01").ifBlank { month.month }
            Text(label, color = Ink, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
            Text(
                "${plural(month.active, "человек ходил", "человека ходили", "человек ходили")}",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The escape is the Unicode minus sign, so a churn of 3 shows as "−3" in the alert colour.
        // Zero shows as a neutral "0".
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
internal fun ExpenseRow(item: ExpenseItem) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(verticalAlignment = Alignment.Bottom) {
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
        // The date, coach, group and comment are each skipped when null or blank, and the rest are
        // joined with " · ". For example, only a date and a comment give "date · comment".
        val meta = listOfNotNull(
            item.spentOn?.let { formatDate(it) },
            item.coachName?.takeIf { it.isNotBlank() },
            item.groupName?.takeIf { it.isNotBlank() },
            item.comment?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        // When every part is missing, the joined string is empty and the second line is left out
        // entirely.
        if (meta.isNotBlank()) {
            Text(meta, color = Neutral700, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

// Monthly income and expense chart: paired bars per month, month labels and a legend.
@Composable
internal fun MonthlyChart(monthly: List<FinanceMonth>) {
    val inc = monthly.map { it.income.toDoubleOrNull() ?: 0.0 }
    val exp = monthly.map { it.expense.toDoubleOrNull() ?: 0.0 }
    // One shared maximum scales both series, so income and expense bars stay comparable. An empty
    // list gives null here, which is treated as 0.
    val maxv = (inc + exp).maxOrNull() ?: 0.0
    // This branch covers an empty list as well as months that are all zero or negative. In both
    // cases the message replaces the chart.
    if (maxv <= 0.0) {
        Text("За год движения денег не было.", color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        return
    }
    // The 72dp row height matches the 72.0 used inside Bar, so a fraction of 1 fills the row
    // exactly.
    Row(
        modifier = Modifier.fillMaxWidth().height(72.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // inc and exp are both mapped from monthly, so they have the same size, and every index i
        // is valid for both.
        monthly.indices.forEach { i ->
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(1.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // For example, income 50000 with a maximum of 100000 gives 0.5 and a 36dp bar.
                // Expense is drawn next to it at the same scale.
                Bar(inc[i] / maxv, Cyan400, Modifier.weight(1f))
                Bar(exp[i] / maxv, Neutral400, Modifier.weight(1f))
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label takes the last two characters and drops a leading zero, so a month ending in
        // "-03" shows "3" and "-10" stays "10". Weight 1 per label keeps each one under its bar
        // pair.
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
    // The legend squares use the same two colours as the bars above.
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
    // Clamping keeps negative or above-one fractions within the 0 to 72dp range.
    val h = (fraction.coerceIn(0.0, 1.0) * 72.0).toFloat().dp
    // Non-zero values stay visible as at least a 1dp bar.
    val height = if (fraction > 0.0 && h < 1.dp) 1.dp else h
    Box(modifier.height(height).clip(RoundedCornerShape(PoolCornerTiny)).background(color))
}

/** Пункт легенды графика: цветной квадратик и подпись. */
@Composable
internal fun ChartLegend(color: Color, label: String) {
    // This draws the same 8dp rounded square and text style as the legend items inside
    // MonthlyChart, using the given colour and label.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Text(label, color = Neutral700, fontSize = 12.sp, lineHeight = 15.5.sp)
    }
}

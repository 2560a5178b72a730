/*
 * Composable dialog where staff record how an athlete's month was paid. It loads an overpay case
 * in the background and combines it with the row's billed, paid, covered and debt maps to work out
 * the amount still wanted. That amount fills the input field until the user types. A caption then
 * says where the entered sum goes. Each option row passes a type name and a PayPlan, built from
 * the entered or wanted amount, to onPick.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import ru.pelvovan.app.data.remote.MoneyRow

/** Диалог выбора способа оплаты за месяц: сумма, переплата, удержание и долг. */
@Composable
private fun PayMethodDialog(
    row: MoneyRow, month: String, loadCase: suspend () -> MoneyOverpayCase,
    onPick: (String?, PayPlan?) -> Unit, onClose: () -> Unit,
) {

    // The case stays null until loadCase returns, and reloads when the athlete or month changes;
    // while it is null, openDebt can only use the bill or the expected price.
    val case by produceState<MoneyOverpayCase?>(null, row.athleteId, month) { value = loadCase() }
    val covered = row.covered[month]
    // Only a partial coverage counts, and only when it came from credit, a rollover or a
    // projection; full or other coverage subtracts nothing.
    val coveredByOver = covered?.takeIf { !it.full }?.let {
        if (it.by == "credit" || it.by == "rolled" || it.projected) it.amount else 0.0
    } ?: 0.0
    // True only when month equals the first eight characters of today() followed by "01".
    val isMonth2 = month == today().take(8) + "01"
    // Счёт месяца вместе с внешним долгом; без счёта — остаток по делу, а для текущего месяца — ожидаемая цена.
    val openDebt = row.billed[month]?.takeIf { it > 0 }?.let { it + (row.debt[month]?.outside ?: 0.0) }
        ?: case?.let { kotlin.math.max(0.0, it.billed - it.paid) }
        ?: run { if (isMonth2) row.expected?.price ?: 0.0 else 0.0 }
    // Example: openDebt 2200 and coveredByOver 700 give want 1500; the result never goes below
    // zero.
    val want = kotlin.math.max(0.0, openDebt - coveredByOver)
    // Keyed on athlete and month, so reopening for another row starts with an empty, untouched
    // field.
    var text by remember(row.athleteId, month) { mutableStateOf("") }
    var touched by remember(row.athleteId, month) { mutableStateOf(false) }
    // Prefills only until the user edits the field; 1499.6 becomes "1500".
    LaunchedEffect(want) { if (!touched && want > 0) text = want.roundToInt().toString() }
    // Spaces are dropped and a comma becomes a dot, so "2 200,5" parses as 2200.5.
    val entered = text.replace(" ", "").replace(',', '.').toDoubleOrNull()
    // Недоплата до копеек; отрицательное значение — переплата.
    val over = if (entered != null && want > 0) ((want - entered) * 100).roundToInt() / 100.0 else 0.0
    var expanded by remember(row.athleteId, month) { mutableStateOf(false) }
    var absorbReason by remember(row.athleteId, month) { mutableStateOf<String?>(null) }
    // Months owing at least one kopeck, oldest period first; empty while the case is loading.
    val unpaidBefore = case?.debtMonths?.filter { it.owed >= 0.01 }?.sortedBy { it.period }
        ?: emptyList()
    // Empty while the case is null (debtIn defaults to 1.0) or when debtIn exceeds 0.5; otherwise
    // earlier billed months with no payment and no full coverage, compared as strings.
    val earlierUnpaid: List<String> = if ((case?.debtIn ?: 1.0) > 0.5) emptyList() else row.billed.keys.filter { p2 ->
        p2 < month && (row.billed[p2] ?: 0.0) > 0 && row.paid[p2] == null && row.covered[p2]?.full != true
    }.sorted()
    // Defaults to "debt" when the case lists owed months, else "balance".
    val absorbHere = absorbReason ?: if (unpaidBefore.isNotEmpty()) "debt" else "balance"
    PoolDialog(
        title = "Оплата за ${monthTitle(month)}",
        onClose = onClose,
        actions = { PoolButton("Отмена", onClose, PoolButtonVariant.Secondary) },
    ) {
        val projectedPrice = row.billed[month] ?: 0.0
        val cost = projectedPrice
        Text(if (isMonth2) "Что спишем с оплаты месяца?" else "Сколько оплатили за ${monthTitle(month)}, ₽")
        PoolTextField(value = text, onValueChange = { text = it; touched = true }, placeholder = "например 2200")
        if (want > 0 && entered == null) Text("К оплате ${fmtRub(want)}", style = PoolText.Caption, color = PoolColors.TextLow)
        if (entered != null) {
            // The oldest earlier bill is taken out of want only for the comparison below, when
            // this month's payment exceeds its own bill.
            val paysPrevToo = isMonth2 && earlierUnpaid.isNotEmpty() && entered > cost
            val effectiveOpen = if (paysPrevToo) want - (row.billed[earlierUnpaid.first()] ?: 0.0) else want
            if (paysPrevToo) {
                Text(
                    "+ ${fmtRub((row.billed[earlierUnpaid.first()] ?: 0.0))} оплачивают долг за ${monthTitle(earlierUnpaid.first())} — остальное пойдёт на этот месяц",
                    style = PoolText.Caption, color = PoolColors.TextLow,
                )
            } else if (entered < effectiveOpen) Text("Остаётся внести ${fmtRub(want - entered)}", style = PoolText.Caption, color = PoolColors.InfoInk)
            else if (over < 0 && earlierUnpaid.isNotEmpty()) {
                // Picks the Russian plural form from the number of earlier unpaid months.
                val rest = ruPlural(earlierUnpaid.size, listOf("остаток", "остатка", "остатков"))
                Text("${fmtRub(-over)} — лишние, удеожим за $rest", style = PoolText.Caption, color = PoolColors.TextLow)
                if (unpaidBefore.isNotEmpty()) Text(
                    "⚠ Уже работали «переплатой покрывает пропуск» ранее — такой вариант закрыл долг, учёт мог разойтись.",
                    style = PoolText.Caption, color = PoolColors.WarnInk,
                )
            } else if (over < -0.0001) Text("Переплата ${fmtRub(-over)} перейдёт в следующий месяц (пропуск дальше)", style = PoolText.Caption, color = PoolColors.TextLow)
            else Text("Счёт за ${monthTitle(month)} закрыт полностью", style = PoolText.Caption, color = PoolColors.TextLow)
        }
        // absorbDebt needs the amount to cover the month's positive bill, and for cash also
        // earlier unpaid months; absorb needs earlier unpaid months and an amount at least the
        // bill but below want, e.g. bill 2000, want 3500, amount 2500.
        run {
            // Uses the entered amount, or want when the field is empty or unparseable.
            TxnType.values().forEach { t ->
                PoolRow(
                    label = t.label, sub = t.sub, chip = null, color = t.chipInk, chipBg = t.chipBg,
                    onClick = {
                        val amt = entered ?: want
                        onPick(t.name, PayPlan(t.label, if (t == TxnType.Cash) todayRu() else null, absorbDebt = projectedPrice > 0 && amt >= projectedPrice && (t != TxnType.Cash || earlierUnpaid.isNotEmpty()), absorb = earlierUnpaid.isNotEmpty() && amt >= cost && amt < want))
                    },
                )
            }
            // Balance write-offs appear only for the current month with a positive bill; the
            // second one charges the bill twice to cover the previous month too.
            if (isMonth2 && projectedPrice > 0) {
                PoolRow(
                    label = "Списание ${fmtRub(projectedPrice)} с баланса", sub = "только этот месяц, прошлый долг → «должен раньше»",
                    chip = null, color = PoolColors.InfoInk, chipBg = PoolColors.Info,
                    onClick = { onPick("credit_only", PayPlan("списание с баланса", null)) },
                )
                PoolRow(
                    label = "Списание ${fmtRub(projectedPrice + projectedPrice)} с баланса", sub = "закрыть и прошлый, и этот месяц",
                    chip = null, color = PoolColors.InfoInk, chipBg = PoolColors.Info,
                    onClick = { onPick("credit", PayPlan("списание с баланса", null, absorbDebt = true)) },
                )
            }
            // Records the session with no payment, passing "skip" and no cash date.
            PoolRow(
                label = "Записать", sub = "без оплаты — занятие учтётся", chip = null,
                color = PoolColors.SurfaceInk, chipBg = PoolColors.Button,
                onClick = { onPick("skip", PayPlan("занятие без оплаты", null)) },
            )
        }
    }
}

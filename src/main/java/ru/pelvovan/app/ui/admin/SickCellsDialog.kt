/*
 * Shows a dialog where an admin corrects, month by month, the amount billed for months covered by
 * a sick note, and passes on only the months whose amount really changed. Each field starts from
 * the month's current own amount formatted by cellText. Typed text is kept per period in a saved
 * map, parsed back by cellValue, and compared with the old amount to the kopeck. Saving may stop
 * twice for confirmation, once for a very large cut and once for no change at all. Each stop needs
 * a second press with the same input, and any edit resets both. CellBlock draws each month's
 * invoice, payment, debt, balance and breakdown hints.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.roundToLong

import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.data.remote.CertPreview
import ru.pelvovan.app.data.remote.ReceiptBreakdownPart
import ru.pelvovan.app.data.remote.SickCell
import ru.pelvovan.app.data.remote.SickCells
import ru.pelvovan.app.ui.common.adminMissedLine
import ru.pelvovan.app.ui.common.moneyKop
import ru.pelvovan.app.ui.common.sickMonthWord
import ru.pelvovan.app.ui.common.sickPeriod

/**
 * The 1 000 000 limit in this text matches CELL_MAX, not a smaller cap taken from cells.max.
 */
private const val CELL_ERROR = "Сумма — числом от 0 до 1 000 000 ₽, например 2500 или 2362,50"
private const val CELL_MAX = 1e6

// Правки хранятся плоским списком: период, текст, период, текст…
private val CellEditsSaver: Saver<Map<String, String>, Any> = listSaver<Map<String, String>, String>(
    save = { edits -> edits.flatMap { (period, text) -> listOf(period, text) } },
    restore = { flat -> flat.chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] } },
)

/**
 * Rounds to whole kopecks first, then drops the fraction when it is zero: 2500.0 gives "2500",
 * 2362.5 gives "2362,50", and 0.05 gives "0,05" because the remainder is padded to two digits;
 * null gives an empty field.
 */
fun cellText(amount: Double?): String {
    if (amount == null) return ""
    val kop = (amount * 100).roundToLong()
    val rest = kop % 100
    val rub = kop / 100
    if (rest == 0L) return rub.toString()
    return "$rub," + rest.toString().padStart(2, '0')
}

// Принимает «2500», «1.500» (тысячи через разделитель) и «2362,50»; вне 0..max — null.
fun cellValue(text: String, max: Double = CELL_MAX): Double? {
    // The regex order decides ambiguous input: "1,500" fails the plain-digits test, then matches
    // the thousands pattern and becomes 1500, so it is never read as 1.5. "2362,50" only matches
    // the last pattern and is cut to two decimals. Text that matches no pattern gives null.
    val s = text.replace(" ", "").replace("\u00a0", "").removeSuffix("₽")
    val value = when {
        Regex("\\d+").matches(s) -> s.toDoubleOrNull()
        Regex("\\d{1,3}([.,]\\d{3})+").matches(s) -> s.filter { it.isDigit() }.toDoubleOrNull()
        Regex("\\d+[.,]\\d{1,2}").matches(s) -> s.replace(',', '.').toDoubleOrNull()?.let { (it * 100).roundToLong() / 100.0 }
        else -> null
    }
    // Both bounds are inclusive, so 0 and exactly max are accepted.
    return value?.takeIf { it >= 0.0 && it <= max }
}

/**
 * Compares amounts to the kopeck, so 2362.5 and 2362.499 count as equal (both round to 236250).
 */
private fun sameKop(a: Double, b: Double): Boolean = (a * 100).roundToLong() == (b * 100).roundToLong()

/** Перерасчёт по справке: сумма за каждый пропущенный месяц с квитанцией правится вручную. */
@Composable
fun SickCellsDialog(
    key: String,
    name: String,
    from: String?,
    to: String?,
    preview: CertPreview,
    cells: SickCells,
    recount: Boolean,
    onSave: (SickCellsChoice) -> Unit,
    onBack: () -> Unit,
) {
    // A missing or non-positive cap from the server falls back to CELL_MAX.
    val max = cells.max?.takeIf { it > 0 } ?: CELL_MAX
    // Введённый текст по периодам; нетронутых ячеек в карте нет.
    var edits by rememberSaveable(key, stateSaver = CellEditsSaver) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Not saveable, unlike the flags below, so a recreated dialog could be saved again. Keying on
    // key resets it for a different note.
    var confirmed by remember(key) { mutableStateOf(false) }
    var lastSummary by rememberSaveable(key) { mutableStateOf<String?>(null) }
    var noChangeShown by rememberSaveable(key) { mutableStateOf(false) }
    var hintText by rememberSaveable(key) { mutableStateOf<String?>(null) }
    // Period strings are sorted as text, newest first, which assumes they begin with a year-month
    // prefix.
    val months = cells.months.sortedByDescending { it.period }
    // This filter is the same rule CellBlock uses to decide whether to show an input, so every
    // field with an input is checked here.
    val editable = months.filter { it.editable && (it.receipt || it.issue) && it.own != null }
    // Only editable months must parse; an untouched cell parses its own formatted amount and is
    // valid.
    val allValid = editable.all { valueOf(it, max, edits) != null }
    // When there is nothing to edit and this is not a recount, the confirm button reads as
    // accepting the note instead of saving.
    PoolDialog(
        title = "Перерасчёт по справке — $name",
        onDismiss = onBack,
        actions = {
            PoolButton("Отмена", onBack, variant = PoolButtonVariant.Secondary)
            PoolButton(
                if (editable.isEmpty() && !recount) "Принять справку" else "Сохранить",
                action@{
                    // Blocks a second onSave after the first has gone through, in case the button
                    // gets clicked before it disables.
                    if (!allValid || confirmed) return@action
                    // Untouched cells and cells re-typed to the same kopeck amount are left out
                    // here and never reach onSave.
                    val changedCells = editable.filter { changed(it, max, edits) }
                    // A new value counts as a suspicious cut when it is positive but under a tenth
                    // of the old amount: with own 2500, 200 qualifies (2000 < 2500), 300 does not,
                    // and 0 is always allowed.
                    val reduced = changedCells.filter { c ->
                        val v = valueOf(c, max, edits)!!
                        v > 0.0 && v * 10 < c.own!!
                    }
                    // The summary fingerprints the suspicious values, so a second press with
                    // identical input passes, while changing any of them warns again.
                    val summary = reduced.joinToString(",") { "${it.period}=${valueOf(it, max, edits)}" }
                    if (reduced.isNotEmpty() && lastSummary != summary) {
                        lastSummary = summary
                        val c = reduced.first()
                        // Only the first suspicious month is named in the warning, even when
                        // several are below the threshold.
                        val month = monthTitle(c.period.take(7) + "-01").replaceFirstChar { it.uppercase() }
                        hintText = "$month: ${moneyKop(valueOf(c, max, edits)!!)} — меньше десятой части " +
                            "прежних ${moneyKop(c.own!!)}. Если так и есть, нажмите «Сохранить» ещё раз."
                        return@action
                    }
                    // The no-change warning appears once per round of edits, and only when there
                    // were editable months and missed lessons.
                    if (changedCells.isEmpty() && editable.isNotEmpty() && preview.lessons > 0 && !noChangeShown) {
                        noChangeShown = true
                        hintText = "Суммы не изменены: квитанции останутся прежними, " +
                            (if (recount) "за новые пропуски ничего не вернётся" else "тренировки по справке не вернутся") +
                            ". Если так и нужно, нажмите «Сохранить» ещё раз."
                        return@action
                    }
                    // Set before calling onSave so the button disables right away; it is never
                    // cleared inside the dialog.
                    confirmed = true
                    // Новые и прежние суммы — только по изменённым месяцам.
                    onSave(
                        SickCellsChoice(
                            changedCells.associate { it.period to valueOf(it, max, edits)!! },
                            changedCells.associate { it.period to it.own!! },
                        )
                    )
                },
                enabled = allValid && !confirmed,
            )
        },
    ) {
        // weight(fill = false) lets the scroll area shrink so the hint text below it stays visible
        // in a tall dialog.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            // A recount shows only the count of new missed lessons; otherwise the period text is
            // added when sickPeriod returns something non-blank.
            SickNote(
                if (recount) "Добавились пропуски: ${preview.lessons}"
                else listOfNotNull(sickPeriod(from, to).takeIf { it.isNotBlank() }, "пропущено по справке: ${preview.lessons}")
                    .joinToString(" · "),
            )
            // One line per missed lesson group, shown only when the preview has any.
            val monthLines = preview.months.orEmpty()
            if (monthLines.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                monthLines.forEach {
                    Text(adminMissedLine(it), color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            // The explanation switches on editable, not on months, so months shown without inputs
            // still get the "no receipts" plate.
            if (editable.isEmpty()) {
                SickPlate(
                    if (recount) "Квитанций за эти месяцы нет — суммы не изменятся."
                    else "Квитанций за эти месяцы нет — справка примется, суммы не изменятся. Тренировки " +
                            "по справке не восстанавливаются.",
                )
            } else {
                Text(
                    "В ячейке — сумма за сам месяц, как сейчас в квитанции (долг прошлых месяцев в неё не " +
                        "входит). Поправьте нужную: она встанет в квитанцию, клиенту придёт одно сообщение — " +
                        "только об изменённых месяцах." + (if (recount) "" else " Тренировки по справке не восстанавливаются."),
                    color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp,
                )
            }
            // Every month is listed, including ones without a receipt, so the admin sees why those
            // cannot be edited.
            months.forEach { cell ->
                Spacer(Modifier.height(14.dp))
                // onEdit keeps only digits, comma, dot and space and cuts the text to 13
                // characters. It also clears both confirmation states, so the next Save checks the
                // new values from scratch.
                CellBlock(
                    c = cell,
                    text = textOf(cell, edits),
                    value = valueOf(cell, max, edits),
                    changed = changed(cell, max, edits),
                    onEdit = { typed ->
                        edits = edits + (cell.period to typed.filter { it.isDigit() || it == ',' || it == '.' || it == ' ' }.take(13))
                        lastSummary = null; noChangeShown = false; hintText = null
                    },
                )
            }
        }
        // Предупреждение перед повторным «Сохранить» — под прокручиваемой областью.
        hintText?.let { Text(it, Modifier.padding(top = 10.dp), color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp) }
    }
}

/**
 * An edit, even one emptied out, overrides the formatted old amount.
 */
private fun textOf(cell: SickCell, edits: Map<String, String>): String = edits[cell.period] ?: cellText(cell.own)

/**
 * Returns null for text that cellValue rejects or that lies outside 0..max; callers treat null as
 * invalid input.
 */
private fun valueOf(cell: SickCell, max: Double, edits: Map<String, String>): Double? = cellValue(textOf(cell, edits), max)

// Изменена, если введённая сумма разборчива и отличается от прежней до копейки.
private fun changed(cell: SickCell, max: Double, edits: Map<String, String>): Boolean {
    // Months without an old amount never count as changed.
    val own = cell.own ?: return false
    // Unparsable input is not a change; allValid blocks saving in that case instead.
    val a = valueOf(cell, max, edits) ?: return false
    return !sameKop(a, own)
}

/**
 * Draws one month: its title, then either a "no receipt" note, or an input followed by hints built
 * from the SickCell fields and the parsed value.
 */
@Composable
private fun CellBlock(
    c: SickCell,
    text: String,
    value: Double?,
    changed: Boolean,
    onEdit: (String) -> Unit,
) {
    // Builds the title from the first seven characters of the period plus "-01", falling back to
    // the raw period if monthTitle gives blank.
    val month = monthTitle(c.period.take(7) + "-01").replaceFirstChar { it.uppercase() }.ifBlank { c.period }
    Text(month, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    val own = c.own
    // Квитанции ещё нет, но месяц к выставлению есть.
    val issueOnly = c.issue && !c.receipt
    // Since issueOnly is issue without receipt, this test means "not editable, or neither receipt
    // nor issue, or no old amount", the reverse of the dialog's editable filter.
    if (!c.editable || (!c.receipt && !issueOnly) || own == null) {
        Text("квитанции нет — сумму не поставить", color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp)
        return
    }
    Spacer(Modifier.height(4.dp))
    SumField(text, onEdit, cellText(own), true, false, value == null, Modifier.width(170.dp), KeyboardType.Decimal)
    // The error appears under the field whenever the text does not parse within range.
    if (value == null) Text(CELL_ERROR, Modifier.padding(top = 3.dp), color = Magenta700, fontSize = 13.sp, lineHeight = 17.sp)
    // A month that has not been issued yet stops after the field; it has no invoice, payments or
    // breakdown to show.
    if (issueOnly) {
        Hint("квитанции ещё нет — поменяете сумму, она выставится сразу, и семья её увидит")
        return
    }
    // The invoice amount falls back to the month's own amount when the server gives none.
    val invoice = c.amount ?: own
    // A settled month shows "paid" only if at least 1 ₽ came in; an unsettled one shows any
    // partial payment of 1 ₽ or more.
    val paidSuffix = when {
        c.settled && c.paid >= 1.0 -> " · оплачена"
        c.settled -> ""
        c.paid >= 1.0 -> " · не оплачена (оплачено ${moneyKop(c.paid)})"
        else -> " · не оплачена"
    }
    Hint("в квитанции ${moneyKop(invoice)}$paidSuffix")
    // Debt rolled in from earlier months is shown apart from the cell amount, since the field
    // holds the month alone.
    if (c.inner >= 0.01) {
        val innerMonths = c.innerMonths.map(::sickMonthWord).filter { it.isNotBlank() }.joinToString(", ")
        Hint("+ долг${if (innerMonths.isNotBlank()) " за $innerMonths" else ""} ${moneyKop(c.inner)} — он в этой же " +
                "квитанции, в ячейку не входит")
    }
    c.rolledInto?.takeIf { it.isNotBlank() }?.let {
        Hint("долгом входит в квитанцию за ${sickMonthWord(it)} — платят по ней")
    }
    if (c.fixed) {
        val why = listOfNotNull(c.reasonTitle?.takeIf { it.isNotBlank() }, c.comment?.takeIf { it.isNotBlank() })
            .joinToString(" — ")
        Hint("сумма уже поставлена вручную" + if (why.isNotBlank()) ": $why" else "")
    }
    // A breakdown with two or more parts gets a table; otherwise the plain text breakdown is shown
    // only when it contains " = ".
    if (c.breakdownParts.size > 1) CellCalc(c.breakdownParts, invoice)
    else c.breakdown?.takeIf { it.contains(" = ") }?.let { Hint("расчёт: $it") }
    // Переплата, уже вычтенная из суммы месяца.
    val balance = cellBalance(c)
    // Balances under 1 ₽ are ignored. The label comes from the breakdown's balance part when it
    // has a non-blank label.
    if (balance >= 1.0) {
        val resetLabel = c.breakdownParts.firstOrNull { it.kind == "balance" }?.label
            ?.takeIf { it.isNotBlank() } ?: "переплата"
        // Цену месяца из разбивки показываем, только если сумма не ставилась вручную.
        val baseOf = if (c.fixed) null
        else c.breakdownParts.firstOrNull { it.kind == "month" }?.amount
        // The month price from the breakdown is mentioned only for amounts not set by hand.
        val where = resetLabel.replaceFirstChar { it.uppercase() }
        Hint("$where ${moneyKop(balance)} уже вычтена: считайте пропуски от ${moneyKop(own)}" +
            (if (baseOf != null) ", а не от цены ${moneyKop(baseOf)}" else "") +
            ". При сумме рукой она так и останется зачтённой.", strong = true)
    }
    // Credit from another sick note already inside the amount is pointed out so it is not taken
    // off twice.
    if (c.creditIn >= 1.0) {
        Hint("в сумме уже вычтен перерасчёт по другой справке −${moneyKop(c.creditIn)} — второй раз он не вычтется")
    }
    // Было → станет и предупреждения о новой сумме
    if (value != null && changed) {
        Text("было ${moneyKop(own)} → станет ${moneyKop(value)}", Modifier.padding(top = 4.dp),
            color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
        // The 0.005 margin ignores sub-kopeck float noise, so only a real rise of at least half a
        // kopeck warns.
        if (value > own + 0.005) {
            val priced = if (balance >= 1.0) "В прежних ${moneyKop(own)} уже вычтена переплата ${moneyKop(balance)} — не считайте от цены месяца."
                else "Проверьте, от какой суммы считали."
            Hint("сумма выросла на ${moneyKop(value - own)} — перерасчёт по больничному квитанцию уменьшает. $priced", true)
        }
        // Compares what was paid with the new month plus debt: paid 2500, new 2000, no debt leaves
        // a 500 surplus.
        var surplus = c.paid - (value + c.inner)
        // Surpluses under 1 ₽ are not reported.
        if (surplus >= 1.0) {
            Hint("оплачено ${moneyKop(c.paid)} — переплата ${moneyKop(surplus)}: " +
                    "её разберут в «Оплатах» или к следующей квитанции сервер разложит сам (сперва долг, остаток на баланс)", true)
        } else if (value + c.inner < 0.01 && c.paid < 1.0) {
            Hint("0 ₽ — за месяц платить не нужно: месяц закроется нулевой оплатой", true)
        }
    }
}

// Разбивка суммы квитанции по частям, итог последней строкой.
@Composable
private fun CellCalc(parts: List<ReceiptBreakdownPart>, total: Double) {
    // Draws the breakdown as signed rows with the invoice total last; the total is passed in, not
    // added up from the parts.
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        // The first part has no sign. Later parts show minus for "-" or "−" and plus for any other
        // sign value.
        parts.forEachIndexed { i, p ->
            val sign = if (i == 0) "" else if (p.sign == "-" || p.sign == "−") "− " else "+ "
            // A non-blank note is added in parentheses after the label.
            val note = p.note?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
            CalcRow("$sign${moneyKop(p.amount)}", "${p.label}$note")
        }
        // The closing row shows the invoice amount given by CellBlock, which uses own when amount
        // is null.
        CalcRow("= ${moneyKop(total)}", "в квитанции сейчас", strong = true)
    }
}

/**
 * Two-column row: a fixed 96 dp right-aligned sum so the amounts line up, and the words filling
 * the rest.
 */
@Composable
private fun CalcRow(sum: String, words: String, strong: Boolean = false) {
    val w = if (strong) FontWeight.SemiBold else FontWeight.Normal
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.Top) {
        Text(sum, Modifier.width(96.dp), color = Ink, fontSize = 13.sp, fontWeight = w, textAlign = TextAlign.End, lineHeight = 17.sp)
        Spacer(Modifier.width(8.dp))
        Text(words, Modifier.weight(1f), color = if (strong) Ink else Neutral700, fontSize = 13.sp, fontWeight = w, lineHeight = 17.sp)
    }
}

/**
 * Hint line; strong hints are magenta and semibold to mark warnings.
 */
@Composable
private fun Hint(text: String, strong: Boolean = false) {
    Text(text, Modifier.fillMaxWidth().padding(top = 3.dp),
        color = if (strong) Magenta700 else Neutral700,
        fontSize = 13.sp, fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal, lineHeight = 17.sp)
}

// Переплата, уже вычтенная из месяца: часть «balance» разбивки, иначе balanceApplied.
private fun cellBalance(c: SickCell): Double {
    // The breakdown's balance part wins over balanceApplied when both exist.
    c.breakdownParts.firstOrNull { it.kind == "balance" }?.let { return it.amount }
    return c.balanceApplied
}

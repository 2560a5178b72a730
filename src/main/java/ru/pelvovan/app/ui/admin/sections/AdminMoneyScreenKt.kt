package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyExpected
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyGuessPlan
import ru.pelvovan.app.data.remote.MoneyRow

@Composable
private fun GuessDialog(
    row: MoneyRow,
    month: String,
    guess: MoneyGuess,
    onYes: () -> Unit,
    onNo: () -> Unit,
    onClose: () -> Unit,
) {
    // The plan only counts when it was kept with the cell. Otherwise its month and explanation are
    // ignored.
    val plan = guess.plan?.takeIf { it.keptWithCell }
    PoolDialog(
        title = "Это оплата за ${row.label}?",
        onClose = onClose,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
        },
    ) {
        // A plan month is cut to its first seven characters and given "-01". A plan month shorter
        // than seven characters, or no plan, falls back to the dialog's month.
        Text(
            text = listOfNotNull(
                money(guess.amount.toLong()),
                guess.paidOn?.let { "пришли " + formatDate(it) } ?: "дата не указана",
                "месяц: " + monthTitle(
                    month = plan?.month?.takeIf { it.length >= 7 }
                    ?.take(7)
                    ?.plus("-01")
                        ?: month,
                ),
            ).joinToString(" · "),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        plan?.why?.takeIf(String::isNotBlank)?.let { why ->
            Text(
                text = why,
                modifier = Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        Text(
            text = guess.details,
            modifier = Modifier.padding(top = 10.dp, bottom = 14.dp),
            color = Ink,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
        PoolButton(
            text = "Да, отметить оплату",
            onClick = onYes,
            fullWidth = true,
        )
        Spacer(Modifier.height(8.dp))
        PoolButton(
            text = "Нет, это не он",
            onClick = onNo,
            variant = PoolButtonVariant.Secondary,
            fullWidth = true,
        )
        Text(
            text = "«Нет» вернёт платёж в список неопознанных — деньги не пропадут.",
            modifier = Modifier.padding(top = 8.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
    }
}

private fun expectedHint(expected: MoneyExpected?, current: Boolean): String {
    // A missing or non-positive price is checked before current, so both cases get the tariff
    // message.
    if (expected == null || expected.price <= 0) {
        return "Цену бассейн не посчитал — встанет цена тарифа."
    }
    if (!current) return "Абонемент встанет на этот месяц, цена — из тарифа."
    val parts = mutableListOf<String>()
    parts += "К оплате " + money(expected.price.toLong())
    if (expected.familyIndex >= 1) {
        val order = listOf("первый", "второй", "третий", "четвёртый", "пятый")
        // The list is indexed by familyIndex, so index 1 reads as the second child. Indexes above
        // 4 read as "следующий".
        val name = order.getOrElse(expected.familyIndex) { "следующий" }
        val base = expected.familyBefore.firstOrNull()
        parts += name + " ребёнок в семье" +
            (base?.let { " (полную платит " + it + ")" } ?: "")
    }
    // The partial lesson count shows only when some lessons are left but not all. Totals of 0 or 1
    // never show it.
    if (expected.lessonsLeft in 1..expected.lessonsTotal - 1) {
        parts += "с дня записи: " + expected.lessonsLeft + " из " +
            expected.lessonsTotal + " тренировок"
    }
    // Splits the discount into an event credit and a remainder. The credit is discountChange
    // capped at discount and floored at 0. With discount 500 and discountChange 200, the credit is
    // 200 and the remainder is 300. If discountChange is negative, the whole discount counts as
    // the remainder.
    val skipCredit = minOf(expected.discountChange, expected.discount).toLong().coerceAtLeast(0L)
    val deduction = expected.discount.toLong() - skipCredit
    if (deduction > 0) {
        parts += "перерасчёт по справке −" + money(deduction)
    }
    if (skipCredit > 0) {
        parts += "сдача с мероприятия −" + money(skipCredit)
    }
    if (expected.fixed) parts += "сумма квитанции поставлена вручную"
    // The full price shows only when it is positive and differs from the price due.
    if (expected.first > 0 && expected.first != expected.price) {
        parts += "полная цена " + money(expected.first.toLong())
    }
    return parts.joinToString(" · ")
}

@Composable
private fun ChildPickerDialog(
    title: String,
    note: String,
    action: String,
    rows: List<MoneyRow>,
    onPick: (MoneyRow) -> Unit,
    onClose: () -> Unit,
    guessId: String? = null,
) {
    val query = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf<MoneyRow?>(null) }
    val sorted = rows.filter { it.found(query.value) }
    // Normalized athlete name used to find all rows of the same child
    val family = remember { { row: MoneyRow -> row.athleteName.trim().replace(Regex("\\s+"), " ").foldYo() } }
    // Siblings come from all rows, not the query-filtered ones, and include the picked row itself.
    // The list is empty until something is picked.
    val siblings = picking.value?.let { chosen ->
        rows.filter { family(it) == family(chosen) }
    } ?: emptyList()
    PoolDialog(
        title = title,
        onClose = onClose,
        actions = { ChildPickerActions(onClose, action, onPick, picking) },
    ) { ChildPickerContent(note, siblings, query, sorted, picking, guessId, this) }
}

/*
 * Shows a dialog where the user picks a child's start date and sets an amount for each month in
 * StartDateFacts, then passes the date and a map from period to amount to onSave. Each month's
 * amount is worked out again on every recomposition from the typed date, the per-month edits and
 * the existing receipt. The same textOf result feeds the field, the hint and the saved map, so all
 * three agree. Typed amounts remember the start month they were typed under and fall back to
 * computed defaults once that month changes. Private helpers parse and format rouble amounts, and
 * startDateDoneWords turns the server's reply into one summary line.
 */
package ru.pelvovan.app.ui.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.roundToLong

import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.StartDateDone
import ru.pelvovan.app.data.remote.StartDateFacts
import ru.pelvovan.app.data.remote.StartDateMonth

/**
 * Форма даты начала занятий: выбор даты и сумма к оплате по каждому месяцу.
 * До месяца даты — 0 ₽, в месяце даты сумму вписывают, после — цена семьи.
 * Оплаченные месяцы (locked) не меняются — только видно, почему.
 */
@Composable
fun StartDateDialog(
    facts: StartDateFacts,
    busy: Boolean,
    error: String?,
    onSave: (date: String, amounts: Map<String, Double?>) -> Unit,
    onClose: () -> Unit,
) {
    // переживает пересоздание экрана
    var date by rememberSaveable(facts.athleteId) { mutableStateOf(facts.date ?: "") }
    // правка хранится вместе с месяцем начала, при котором её ввели;
    // после смены даты она больше не действует
    val edits = remember(facts.athleteId) {
        // Keyed by period; the value holds the typed text and the start month that was current
        // when it was typed. This uses remember, not rememberSaveable, so typed amounts are lost
        // when the screen is recreated while the date is kept; both reset when athleteId changes.
        mutableStateMapOf<String, Pair<String, String?>>()
    }
    // Local validation message, cleared on any edit to the date or an amount and at the start of
    // each save attempt.
    var problem by remember(facts.athleteId) { mutableStateOf<String?>(null) }
    // месяц начала (yyyy-MM); null, пока дата не введена хотя бы до месяца
    val start = date.takeIf { it.length >= 7 }?.take(7)
    // May be null; later months without a receipt then default to an empty field.
    val price = facts.familyPrice

    // An edit typed under the current start month wins; otherwise the text comes from where the
    // month sits relative to start. With start month M, an earlier month shows "0" and a later
    // month with no receipt shows the family price. M itself stays empty unless it has a receipt
    // and is also the saved date's month.
    fun textOf(month: StartDateMonth): String {
        edits[month.period]
            ?.takeIf { it.second == start }
            ?.let { return it.first }
        // With no month in the date yet, the field just mirrors the existing receipt, or is empty.
        if (start == null) return month.receipt?.own?.rub() ?: return ""
        val r = month.receipt
        return when {
            month.period < start -> "0"
            // Keeps the receipt amount for the start month only while the start month equals the
            // saved date's month; moving the start into another month with a receipt asks for a
            // new sum.
            month.period == start && r != null && facts.date?.take(7) == start -> r.own.rub()
            month.period == start -> ""
            r != null -> r.own.rub()
            else -> price?.rub() ?: ""
        }
    }

    // Describes the receipt as it stands, adding the carried debt only when it is positive.
    fun now(month: StartDateMonth): String {
        val r = month.receipt ?: return "квитанции нет"
        return "сейчас ${r.own.moneyText()}" +
            if (r.debt > 0.0) " и долг ${r.debt.moneyText()} прошлых месяцев" else ""
    }

    // Builds the line under each month from the same text the field shows, so the hint matches
    // what will be saved.
    fun hint(month: StartDateMonth): String {
        val r = month.receipt
        // Locked receipts are explained and never compared with input; paidVia, when present,
        // names the period whose receipt carried this one as debt.
        if (r != null && r.locked) {
            val via = r.paidVia
            return if (via != null) "ушла долгом в квитанцию за ${monthWord(via)}, " +
                "по ней уже платили — не меняется"
            else "по ней уже платили (${r.paid.moneyText()}) — не меняется"
        }
        val entered = textOf(month).trim()
        val sum = if (entered.isEmpty()) null else entered.readRub()
        // Non-empty text that readRub rejects, such as letters or more than one million, gets the
        // range message before any other case.
        if (entered.isNotEmpty() && sum == null) return "числом от 0 до 1 000 000 ₽"
        // Rebinds the start month as non-null for the comparisons below; with no month, only the
        // current state is shown.
        val start = start
            ?: return now(month)
        return when {
            // Before the start month, a positive typed sum is still honoured and reported;
            // otherwise the month drops to zero or gets no receipt.
            month.period < start ->
                if (sum != null && sum > 0.0) {
                    "до начала занятий, вписано вами — " +
                        (if (r != null) "квитанция станет" else "будет квитанция") +
                        " ${sum.moneyText()}"
                } else if (r != null) "до начала занятий — квитанция станет 0 ₽ (${now(month)})"
                else "до начала занятий — квитанции не будет"
            month.period == start && sum == null ->
                "месяц начала — впишите сумму (${now(month)})"
            // A month with no receipt; an empty field is possible here only after the start month
            // and is shown as zero, though saving refuses it.
            r == null -> "будет выставлена на ${(sum ?: 0.0).moneyText()}"
            else -> {
                val new = sum ?: r.own
                // Compares whole kopecks, so 1199.9999 against 1200.0 (both 120000) is not
                // reported as a change.
                if ((new * 100).roundToLong() == (r.own * 100).roundToLong())
                    "не меняется (${now(month)})"
                else "изменится: ${now(month)}"
            }
        }
    }

    // The dismiss handler ignores requests while saving, so the dialog stays open until busy
    // clears.
    PoolDialog("Начало занятий: ${facts.child}", {
        if (!busy) onClose()
    }, {
        PoolButton("Отмена", onClick = onClose, variant = PoolButtonVariant.Secondary,
            enabled = !busy)
        PoolButton(
            if (busy) "Сохраняем…" else "Сохранить",
            enabled = !busy,
            onClick = {
                problem = null
                if (date.isBlank()) {
                    problem = "Выберите дату начала занятий"
                    return@PoolButton
                }
                if (date < facts.range.min || date > facts.range.max) {
                    // Dates are compared as strings, which follows calendar order only while both
                    // sides are fixed-width year-first text.
                    problem = "Дата — с ${formatDate(facts.range.min)} " +
                        "по ${formatDate(facts.range.max)}"
                    return@PoolButton
                }
                val targetApplied = date.take(7)
                val out = mutableMapOf<String, Double?>()
                for (month in facts.months) {
                    // Builds the payload: each unlocked month becomes 0.0, a parsed sum, or is
                    // left out; the first problem found stops the save and nothing is sent.
                    val r = month.receipt
                    if (r != null && r.locked) continue // по ней уже платили — не шлём
                    val entered = textOf(month).trim()
                    if (entered.isEmpty()) {
                        // пустое поле: месяцы до начала уходят с 0, месяц начала
                        // и месяцы после него без квитанции требуют суммы
                        if (month.period == targetApplied ||
                            (r == null && month.period > targetApplied)) {
                            problem = "Впишите сумму за ${monthWord(month.period)}"
                            return@PoolButton
                        }
                        // Empty earlier months are sent as zero; an empty later month that has a
                        // receipt is left out of the map.
                        if (month.period < targetApplied) out[month.period] = 0.0
                        continue
                    }
                    val sum = entered.readRub()
                    if (sum == null) {
                        problem = "Сумма за ${monthWord(month.period)} — " +
                            "числом от 0 до 1 000 000 ₽"
                        return@PoolButton
                    }
                    // A typed 0 is sent as 0.0 and counts as an answer, unlike an empty field.
                    out[month.period] = sum
                }
                onSave(date, out)
            }
        )
    }) {
        // The body scrolls inside a 500 dp cap so a long month list fits the dialog.
        Column(
            Modifier.heightIn(max = 500.dp).verticalScroll(rememberScrollState())
        ) {
        Text(
            "Поменяйте дату — суммы по месяцам подстроятся. До даты " +
                "начала квитанция 0 ₽, месяц начала — впишите сумму, " +
                "дальше — цена семьи" +
                (price?.let { " (${it.moneyText()})" } ?: "") +
                ". Семье придёт одно уведомление.",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp
        )
        Spacer(Modifier.height(12.dp))
        DateField(
            value = date, onChange = {
                date = it
                problem = null
            }, label = "Дата начала занятий", enabled = !busy
        )
        Spacer(Modifier.height(12.dp))
        Text("Сумма к оплате", color = Ink, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold)
        for (month in facts.months) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        monthTitle("${month.period}-01").replaceFirstChar {
                            it.uppercase()
                        },
                        color = Ink,
                        fontSize = 15.sp,
                    )
                    Text(
                        hint(month), color = Neutral700,
                        fontSize = 12.5.sp, lineHeight = 16.sp,
                    )
                }
                Spacer(Modifier.width(10.dp))
                val r = month.receipt
                // Locked months show a read-only amount, matching the save loop that skips them.
                if (r != null && r.locked) {
                    Text(r.own.moneyText(), color = Ink, fontSize = 15.sp)
                } else {
                    // Each keystroke records the start month current at that moment, so a later
                    // date change makes textOf ignore this edit.
                    PoolField(
                        value = textOf(month),
                        onValueChange = {
                            edits[month.period] = it to start
                            problem = null
                        },
                        modifier = Modifier.width(120.dp),
                        keyboardType = KeyboardType.Decimal,
                        enabled = !busy,
                    )
                }
            }
        }
        // A local validation problem is shown in place of the error passed in.
        val message = problem ?: error
        if (message != null) {
            Spacer(Modifier.height(10.dp))
            Text(message, color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(bottom = 4.dp))
        }
        }
    }
}

/**
 * Field form of an amount: whole roubles with no fraction, otherwise a comma decimal. For example,
 * 1200.0 gives "1200", and 1200.5 gives cents 120050 and then "1200,5".
 */
private fun Double.rub(): String {
    val cents = (this * 100).roundToLong()
    return if (cents % 100L == 0L) (cents / 100L).toString()
    else ((cents / 100.0).toString().replace('.', ','))
}

/** Сумма из поля: принимает «1200», «1 200,50», «1200.5»; допускается
 *  от 0 до 1 000 000, итог округляется до копеек. */
private fun String.readRub(): Double? {
    // Drops ordinary and non-breaking spaces and turns a comma into a dot, so "1 200,50" becomes
    // "1200.50" and parses to 1200.5.
    val clean = replace(" ", "").replace("\u00A0", " ").replace(" ", "")
        .replace(',', '.')
    val value = clean.toDoubleOrNull() ?: return null
    // Written as negated comparisons so that NaN, which fails both tests, is rejected too.
    if (!(value >= 0.0) || !(value <= 1_000_000.0)) return null
    // Rounds to kopecks: 0.125 becomes 12.5, rounds to 13 and is returned as 0.13.
    return (value * 100).roundToLong() / 100.0
}

/** Сумма в рублях: тысячи через пробел, копейки через запятую. */
private fun Double.moneyText(): String {
    val kopecks = (this * 100).roundToLong()
    // Groups thousands by reversing the digits, splitting them into threes and reversing back.
    // 1234567.5 gives "7654321", then "765 432 1", then "1 234 567". With the fraction padded to
    // two digits, the result is "1 234 567,50 ₽".
    val whole = (kopecks / 100L).toString().reversed().chunked(3)
        .joinToString(" ").reversed()
    val fraction = kopecks % 100L
    val digits = if (fraction == 0L) whole else "$whole,${fraction.toString().padStart(2, '0')}"
    return "$digits ₽"
}

/**
 * Takes the first word of monthTitle for the first day of the period; longer period strings are
 * cut to their first seven characters.
 */
private fun monthWord(period: String): String =
    monthTitle("${period.take(7)}-01").substringBefore(' ')

/** Пересказ результата сохранения по ответу сервера. */
fun startDateDoneWords(name: String, done: StartDateDone): String {
    // Starts with the name, the formatted date and the date's first four characters; later parts
    // are added and everything is joined with "; ".
    val parts = mutableListOf(
        "$name: начало занятий — ${formatDate(done.date)} ${done.date.take(4)}",
    )
    if (done.changed.isNotEmpty()) {
        parts.add("поправлено: " + done.changed.joinToString(", ") {
            monthWord(it.month) + " " + it.now.moneyText()
        })
    }
    // A null issued block counts as no months, and only entries whose how is "issued" are listed.
    val months = done.issued?.months.orEmpty().filter { it.how == "issued" }
    if (months.isNotEmpty()) {
        parts.add("выставлено: " + months.joinToString(", ") {
            monthWord(it.period) + " " + (it.amount ?: 0.0).moneyText()
        })
    }
    // The notification note is added only when something was changed or issued.
    if (done.changed.isEmpty() && months.isEmpty()) {
        parts.add("квитанции не изменились")
    } else if (done.notified) {
        parts.add("семье одно уведомление")
    }
    return parts.joinToString("; ")
}

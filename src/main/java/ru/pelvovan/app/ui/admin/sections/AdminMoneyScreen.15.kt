package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.data.remote.MoneyCovered
import ru.pelvovan.app.data.remote.MoneyDebtMonth
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.ui.admin.KidNameText

/** Содержимое диалога «как оплатили»: сумма, разбор недоплаты или переплаты и кнопки оплаты. */
@Composable
private fun ColumnScope.PayMethodDialogContent(
    row: MoneyRow,
    current: Boolean,
    amountState: MutableState<String>,
    amountTouchedState: MutableState<Boolean>,
    amount: Double?,
    quantum: Double,
    difference: Double,
    carryOverState: MutableState<Boolean>,
    unpaidMonths: List<String>,
    month: String,
    debtMonths: List<MoneyDebtMonth>,
    mode: String?,
    selectedModeState: MutableState<String>,
    covered: MoneyCovered?,
    onPay: (String, PayPlan) -> Unit,
    overpayState: State<MoneyOverpayCase?>,
) {
    val amountText = readAmountText(amountState)
    val hint = expectedHint(row.expected, current)
    KidNameText(
        row.fullName,
        row.accountNo,
        titleStyle = MaterialTheme.typography.titleMedium,
    )
    Text(
        hint,
        color = Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
    )
    PoolField(
        value = amountText,
        onValueChange = {
            writeAmountText(amountState, it)
            setAmountTouched(amountTouchedState, touched = true)
        },
        label = "Получено, ₽",
        keyboardType = KeyboardType.Number,
        error = when {
            // An empty field shows no error; only typed text that does not parse to a positive
            // number is flagged.
            amountText.isBlank() -> null
            amount == null || amount <= 0 -> "Сумма — числом рублей"
            else -> null
        },
    )

    // The comparison with the receipt is shown only for a positive amount and a positive quantum;
    // otherwise describe stays null and no line is drawn.
    val carry = amount != null && amount > 0 && quantum > 0
    val describe = when {
        !carry -> null
        // Differences are rounded to whole rubles for display, so a difference of 149.6 shows as
        // 150.
        difference > 0 -> "Меньше квитанции на ${money(difference.roundToInt())}."
        // A negative difference means overpayment; it is negated so the text shows a positive sum.
        difference < 0 ->
            "Больше квитанции на ${money((-difference).roundToInt())} — куда их деть?"
        else -> "Сходится с квитанцией — месяц закроется."
    }
    if (describe != null) {
        Text(
            describe,
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }

    // Недоплата: спросить, закрыть ли месяц на полученную сумму.
    if (difference > 0) {
        Text(
            "Сумма не совпадает с квитанцией — поставить в квитанции эту же сумму?",
            color = Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        PoolRadio(
            selected = readCarryOver(carryOverState),
            onClick = { setCarryOver(carryOverState, carry = true) },
            title = "Да, поставить",
            hint = "неполный месяц — месяц закроется",
        )
        PoolRadio(
            selected = !readCarryOver(carryOverState),
            onClick = { setCarryOver(carryOverState, carry = false) },
            title = "Нет",
            hint = "${money(difference.roundToInt())} уйдут в долг и войдут в следующую квитанцию",
        )
    } else if (difference < 0 && unpaidMonths.isNotEmpty()) {
        // Рано вперёд — прежде долг.
        val titles = unpaidMonths.joinToString(", ") { monthTitle(it) }
        Text(
            "Раньше не оплачены: $titles. Их долг перейдёт в квитанцию за " +
                "${monthTitle(month)}, и лишние деньги пойдут в него. Лучше отметить " +
                "сначала ${if (unpaidMonths.size > 1) "те месяцы." else monthTitle(unpaidMonths.first()) + "."}",
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    } else if (difference < 0) {
        // Переплата: куда отнести лишние деньги.
        val oc = readOverpayCase(overpayState)
        // The overpay choices stay hidden while an overpay case exists but is not ready; with no
        // case at all they are shown.
        if (oc == null || oc.ready) {
            if (debtMonths.isNotEmpty()) {
                PoolRadio(
                    selected = mode == "debt",
                    onClick = { setSelectedMode(selectedModeState, "debt") },
                    title = "В счёт долга прошлых месяцев",
                    hint = debtMonths.joinToString(", ") {
                        "${monthTitle(it.period.take(7) + "-01")} — ${money(it.owed.roundToInt())}"
                    },
                )
            }
            PoolRadio(
                selected = mode == "balance",
                onClick = { setSelectedMode(selectedModeState, "balance") },
                title = "Вперёд — в счёт следующих месяцев",
                hint = "оплатили заранее",
            )
            PoolRadio(
                selected = mode == "receipt",
                onClick = { setSelectedMode(selectedModeState, "receipt") },
                title = "Цена месяца другая, договорились",
                hint = "квитанция за ${monthTitle(month)} на эту сумму",
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    // Both buttons stay disabled unless the amount is above 0 and at most 1 000 000; amounts over
    // the limit show no field error.
    val amountOk = amount != null && amount > 0 && amount <= 1_000_000
    val plan = PayPlan(
        amount = amount,
        carryOver = difference > 0 && readCarryOver(carryOverState),
        overpayMode = when {
            // The overpay mode is sent under the same conditions that show its radios, so a hidden
            // choice is never sent.
            difference < 0 && unpaidMonths.isEmpty() -> {
                val oc = readOverpayCase(overpayState)
                if (oc == null || oc.ready) mode else null
            }
            else -> null
        },
        creditPaid = (readOverpayCase(overpayState)?.paid ?: 0.0) +
            (covered?.takeIf { c -> c.by == "credit" }?.amount ?: 0.0),
    )
    PoolButton(
        text = "Наличные",
        onClick = { onPay("cash", plan) },
        enabled = amountOk,
        fullWidth = true,
    )
    Spacer(Modifier.height(8.dp))
    PoolButton(
        text = "Чек по QR",
        variant = PoolButtonVariant.Secondary,
        onClick = { onPay("qr", plan) },
        enabled = amountOk,
        fullWidth = true,
    )
}

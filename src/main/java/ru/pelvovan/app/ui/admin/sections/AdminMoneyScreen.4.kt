package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched

@Composable
private fun MoneyBody(
    state: MoneyState,
    vm: MoneyViewModel,
    onBack: () -> Unit,
    onPay: (MoneyRow, String) -> Unit,
    onUnpay: (MoneyRow, String) -> Unit,
    onGuess: (MoneyRow, String, MoneyGuess) -> Unit,
    onAssign: (MoneyUnmatched) -> Unit,
    onDismiss: (MoneyUnmatched) -> Unit,
    onClearMonth: () -> Unit,
    onRemind: () -> Unit,
    onPickStatement: () -> Unit,
) {
    val shown = state.shown
    val month = state.thisMonth
    // Writes are blocked while a save runs or a statement is still loading, so every pay, unpay,
    // assign, dismiss, remind, clear and price action below stays disabled until both finish.
    val canWrite = !state.busy && !state.statementLoading

    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // With no debtors the subtitle reads "all paid" instead of a count of zero.
        val rest = if (state.unpaid.isEmpty()) {
            "заплатили все"
        } else {
            plural(state.unpaid.size, "должник", "должника", "должников")
        }
        ScreenHeader(title = "Оплаты", subtitle = "${monthTitle(month)} · $rest", onBack = onBack)
        RecognizedBlock(state, vm::toggleRecognized, vm::recognizedGo)

        PoolField(state.query, vm::onQuery, label = "Поиск по фамилии", modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        // Index 0 means debtors first, so onSort receives true only for that option.
        PoolSegment(
            options = listOf("Сначала должники", "Сначала оплатившие"),
            selected = if (state.debtFirst) 0 else 1,
            onSelect = { vm.onSort(it == 0) },
        )
        SectionKicker("Оплаты по месяцам")
        Text(
            "Клетка — оплата за месяц. Нажатие ставит или снимает её и всегда спрашивает.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    }
    Spacer(Modifier.height(10.dp))

    if (shown.isEmpty()) {
        // A blank query means the grid is empty. Otherwise the search simply matched no one, and
        // no body text is shown.
        EmptyState(
            title = if (state.query.isBlank()) "Оплат ещё нет" else "По этой фамилии никого нет",
            body = if (state.query.isBlank()) "Сетка заполнится, когда за кого-нибудь заплатят." else null,
        )
    } else {
        // The trailing lambda handles cells paid indirectly. It only explains where the payment
        // came from and never unpays, because such a payment is removed from its source month or
        // on the site.
        MoneyGrid(state.months, shown, month, canWrite, onPay, onUnpay, onGuess) { row, m, c ->
            val why = if (c.by == "rolled")
                "${row.fullName}: ${monthTitle(m)} оплачен в квитанции за " +
                    "${monthTitle((c.into ?: "") + "-01")} — долг этого месяца вошёл в неё. " +
                    "Снять — снимите оплату того месяца."
            else
                "${row.fullName}: ${monthTitle(m)} оплачен переплатой " +
                    "(${money(c.amount.roundToInt())}" +
                    (if (c.by == "credit") ", зачёт" else ", с баланса") +
                    "). Снять — в кабинете на сайте, «Разобрать переплату» в месяце, откуда пришли деньги."
            vm.tell(why)
        }
        MoneyTotals(shown, month)
    }

    // Месяцы до учебного года: кнопка скрывает их или показывает.
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        val before = state.before
        // Order matters here. Once early months are shown (from is set), only the hide button
        // appears. Otherwise the summary and the show button appear only when the early count is
        // above zero.
        when {
            state.from != null -> {
                Spacer(Modifier.height(12.dp))
                PoolButton("Только учебный год", vm::hideEarly, variant = PoolButtonVariant.Ghost)
            }
            before != null && before.count > 0 -> {
                Spacer(Modifier.height(12.dp))
                Text(
                    "До сентября отмечено оплат: ${before.count} на ${money(before.amount.toLong())}.",
                    color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
                )
                PoolButton("Показать прошлые месяцы", vm::showEarly, variant = PoolButtonVariant.Ghost)
            }
        }
    }

    // Неопознанные платежи — оплаты, которые пришли, но некуда повесить. Админ сам назначает или снимает.
    if (state.unmatched.isNotEmpty()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Неопознанные платежи · ${state.unmatched.size}")
            Text(
                "Пришли из банковской выписки, но имя ребёнка в них не нашлось.",
                modifier = Modifier.padding(bottom = 4.dp),
                color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
            )
        }
        for (u in state.unmatched) {
            UnmatchedRow(u, canWrite, { onAssign(u) }, { onDismiss(u) })
        }
    }

    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        StatementBlock(state, onPickStatement)
        state.plan?.let { PricesBlock(it, canWrite, vm::savePrices) }

        SectionKicker("Ещё")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The remind button is shown only when someone owes.
            if (state.unpaid.isNotEmpty()) {
                PoolButton(
                    "Напомнить сейчас · ${state.unpaid.size}", onRemind,
                    variant = PoolButtonVariant.Secondary, enabled = canWrite, compact = true,
                )
            }
            PoolButton(
                "Снять оплаты за месяц", onClearMonth,
                variant = PoolButtonVariant.Ghost, destructive = true, enabled = canWrite, compact = true,
            )
        }
        Text(
            "«Снять оплаты за месяц» — для проверки: уйдут отметки, платежи и абонементы за выбранный месяц у всех. Клиентам ничего не отправляется.",
            modifier = Modifier.padding(top = 8.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(36.dp))
    }
}

package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest

@Composable
private fun ReceiptsBody(
    state: ReceiptsState,
    vm: ReceiptsViewModel,
    onBack: () -> Unit,
    onEdit: (MoneyReceipt) -> Unit,
    onSend: (MoneyReceipt) -> Unit,
    onPrint: () -> Unit,
    onMail: () -> Unit,
    onDecide: (PoolRequest) -> Unit,
    onResume: () -> Unit,
) {
    // Everything in `shown` is listed below. When it is empty, the empty state appears instead,
    // even if `items` has entries.
    val shown = state.shown
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        ScreenHeader(
            "Квитанции",
            if (state.items.isEmpty()) monthTitle("${state.month}-01")
            else monthTitle("${state.month}-01") + " · выставлено ${state.issued.size} из ${state.items.size}",
            onBack,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PoolButton("← месяц", { vm.shiftMonthBy(-1) }, PoolButtonVariant.Ghost, compact = true)
            Text(
                monthTitle("${state.month}-01"),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            PoolButton("месяц →", { vm.shiftMonthBy(1) }, PoolButtonVariant.Ghost, compact = true)
        }
        // The auto card shows only when `auto` is non-null.
        state.auto?.let { auto ->
            Spacer(Modifier.height(12.dp))
            ReceiptsAutoCard(auto, state.busy, { vm.setAuto(false) }, onResume)
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PoolButton(
                "Разослать клиентам" + if (state.waiting.isNotEmpty()) " · ${state.waiting.size}" else "",
                onMail,
                enabled = !state.busy,
                compact = true,
            )
            // The batch button shows only once something is issued. Its counter counts `fresh`,
            // not `issued`.
            if (state.issued.isNotEmpty()) {
                PoolButton(
                    "Сформировать пачкой" + if (state.fresh.isNotEmpty()) " · ${state.fresh.size}" else "",
                    onPrint,
                    PoolButtonVariant.Secondary,
                    enabled = !state.busy,
                    compact = true,
                )
            }
        }
        // The paid and before-start notes add nothing to the text when their lists are empty.
        val paidNote = if (state.paidNoReceipt.isEmpty()) ""
        else " · ${state.paidNoReceipt.size} заплатили без квитанции — им не рассылаем."
        val beforeStartCount = state.beforeStart.size
        Text(
            "Рассылаются сами 28-го числа на следующий месяц и 1-го добором. Кнопка — для тех, кого завели позже: повторно одному и тому же за месяц квитанция не уйдёт." +
                paidNote +
                if (beforeStartCount == 0) ""
                else " · " + plural(beforeStartCount, "ребёнок", "ребёнка", "детей") +
                    " — до начала занятий: за этот месяц квитанции " + them(beforeStartCount) +
                    " нет и не рассылаем.",
            Modifier.padding(top = 8.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(14.dp))
        PoolField(
            state.query,
            vm::onQuery,
            placeholder = "Поиск по фамилии",
            modifier = Modifier.fillMaxWidth(),
        )
        if (state.disputes.isNotEmpty()) {
            SectionKicker("Оспоренные · ${state.disputes.size}")
            Text(
                "Клиент не согласен с суммой. Согласие ставит новую сумму в квитанцию сразу — без неё «да, вы правы» ничего не меняет.",
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
    }
    // Dispute and receipt rows are emitted outside the padded Column, so they are not indented by
    // `PoolScreenPadding` and get the caller's full width.
    for (request in state.disputes) {
        // Every row action is disabled while `busy` is set, as are the mail and batch buttons.
        DisputeRow(request, !state.busy, { onDecide(request) })
    }
    // The "Все за месяц" kicker only separates the two lists when disputes are present. Otherwise
    // a small spacer takes its place.
    if (state.disputes.isNotEmpty()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Все за месяц")
        }
    } else {
        Spacer(Modifier.height(6.dp))
    }
    if (shown.isEmpty()) {
        EmptyState(
            if (state.error != null) "Список квитанций не загрузился"
            else if (state.query.isBlank()) "За этот месяц квитанций ещё нет"
            else "По этой фамилии квитанций нет",
            state.error
                ?: if (state.query.isBlank()) "Нажмите «Разослать клиентам» — или подождите первого числа."
                else null,
        )
    } else {
        for (receipt in shown) {
            ReceiptRow(
                receipt,
                !state.busy,
                { onEdit(receipt) },
                { vm.openReceipt(receipt) },
                { onSend(receipt) },
            )
        }
    }
    Spacer(Modifier.height(36.dp))
}

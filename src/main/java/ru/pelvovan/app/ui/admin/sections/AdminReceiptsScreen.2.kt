package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolGhostButton
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.DisputeAgreeDialog
import ru.pelvovan.app.ui.admin.DisputeMakeupDialog
import ru.pelvovan.app.ui.admin.KidNameText

@Composable
fun AdminReceiptsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm = poolViewModel { ReceiptsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    PoolBackHandler(onBack = onBack)

    // Each of these opens its dialog while it is non-null or true. Every dialog resets its own
    // flag on both confirm and dismiss, so it closes right after the view-model call without
    // waiting for the result.
    var amountTarget by remember { mutableStateOf<MoneyReceipt?>(null) }
    var issueTarget by remember { mutableStateOf<MoneyReceipt?>(null) }
    var printPack by remember { mutableStateOf(false) }
    var sendAll by remember { mutableStateOf(false) }
    var disputeTarget by remember { mutableStateOf<PoolRequest?>(null) }
    var disputeAgree by remember { mutableStateOf<PoolRequest?>(null) }
    var disputeMakeup by remember { mutableStateOf<PoolRequest?>(null) }
    var autoStarting by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        when {
            // The full-screen spinner appears only on a first load with no list and no error. Once
            // items exist, a refresh keeps the list visible and shows progress through
            // PoolRefreshBox instead.
            state.loading && state.items.isEmpty() && state.error == null ->
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Квитанции", onBack = onBack)
                    Loading()
                }
            // The error screen replaces content only when neither receipts nor disputes are
            // loaded. If anything is loaded, the list stays on screen.
            state.items.isEmpty() && state.disputes.isEmpty() && state.error != null ->
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Квитанции", onBack = onBack)
                    ErrorState(
                        "Не удалось загрузить квитанции",
                        state.error,
                        onRetry = { vm.refresh() }
                    )
                }
            else -> {
                PoolRefreshBox(state.loading, { vm.refresh() }) {
                    ScreenHeader("Квитанции", onBack = onBack)

                    // Shown only when there is something to print, meaning fresh or already issued
                    // receipts. The same counts are passed to PrintPackDialog.
                    if (state.fresh.isNotEmpty() || state.issued.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        PoolGhostButton(
                            "Распечатать квитанции",
                            { printPack = true },
                            Modifier.fillMaxWidth()
                        )
                    }
                    // Shown only when some receipts are waiting or some payments have no receipt.
                    if (state.waiting.isNotEmpty() || state.paidNoReceipt.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        PoolGhostButton(
                            "Разослать квитанции",
                            { sendAll = true },
                            Modifier.fillMaxWidth()
                        )
                    }
                    // state.auto being non-null is the only condition for offering to resume.
                    if (state.auto != null) {
                        Spacer(Modifier.height(10.dp))
                        PoolGhostButton(
                            "Возобновить выставление квитанций",
                            { autoStarting = true },
                            Modifier.fillMaxWidth()
                        )
                    }

                    state.disputes.forEach { r ->
                        Spacer(Modifier.height(10.dp))
                        PoolGhostButton(r.toString(), { disputeTarget = r }, Modifier.fillMaxWidth())
                    }
                    state.items.forEach { r ->
                        Spacer(Modifier.height(10.dp))
                        KidNameText(r.fullName, r.accountNo, style = MaterialTheme.typography.titleMedium)
                        PoolGhostButton("Выставить квитанцию", { issueTarget = r }, Modifier.fillMaxWidth())
                        PoolGhostButton("Изменить сумму", { amountTarget = r }, Modifier.fillMaxWidth())
                    }
                }
            }
        }
        PoolToastHost(state.message, { vm.clearMessage() })
    }

    // Placed after the Box so the viewer is drawn over the whole screen, toasts included.
    state.viewing?.let { FileViewer(it, { vm.closeFile() }) }

    amountTarget?.let { row ->
        AmountDialog(
            row,
            month = state.month,
            onConfirm = { amount -> vm.setAmount(row, amount); amountTarget = null },
            onDismiss = { amountTarget = null }
        )
    }
    issueTarget?.let { row ->
        // Квитанция с id уже выставлялась — повторная отправка той же.
        val resend = row.id != null
        PoolDialog(
            if (resend) "Отправить ещё раз?" else "Выставить квитанцию?",
            { issueTarget = null },
            {
                PoolGhostButton(if (resend) "Отправить" else "Выставить", {
                    vm.issueReceipt(row)
                    issueTarget = null
                })
            }
        ) {
            KidNameText(row.fullName, row.accountNo, style = MaterialTheme.typography.titleMedium)
            // A null breakdown or total drops the amount sentence, and the before-start warning is
            // shown without a sum.
            val total = row.breakdown?.total
            val head = if (row.isBeforeStart) {
                // The phrase starts a sentence here, so its first letter is capitalised.
                val words = beforeStartWords(row).replaceFirstChar { it.uppercase() }
                val amount = if (total != null) {
                    " Выставится ${money(total.toLong())} — сумма по расчёту, как за месяц занятий; другая сумма — «Изменить сумму»."
                } else {
                    ""
                }
                "$words: по умолчанию за этот месяц квитанции нет. Выставить, только если ребёнок всё-таки ходил.$amount\n\n"
            } else {
                ""
            }
            // monthTitle takes a full date, so "-01" is appended to state.month to give the first
            // day of that month.
            val text = head + if (resend) {
                "Уйдёт та же квитанция за ${monthTitle(state.month + "-01")}, второго счёта не будет."
            } else {
                "Родителю уйдёт квитанция за ${monthTitle(state.month + "-01")} и сообщение об оплате. Неоплаченные прошлые месяцы войдут в неё долгом."
            }
            Text(
                text,
                Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
    }
    if (printPack) {
        PrintPackDialog(
            state.fresh.size,
            state.issued.size,
            onConfirm = { c, m -> vm.openPack(c, m); printPack = false },
            onDismiss = { printPack = false }
        )
    }
    if (autoStarting) {
        // A null next gives the general schedule text instead of a concrete date, time and family
        // count.
        val next = state.auto?.next
        PoolDialog(
            "Возобновить выставление квитанций?",
            { autoStarting = false },
            {
                PoolGhostButton("Возобновить", {
                    vm.resumeAuto()
                    autoStarting = false
                })
            }
        ) {
            val text = if (next != null) {
                "Ближайшая рассылка — ${formatDate(next.date)} в ${next.time}, за ${monthTitle(next.month + "-01")}: " +
                    "${plural(next.families, "семья", "семьи", "семей")}. Неоплаченные прошлые месяцы войдут в квитанции долгом."
            } else {
                "Квитанции снова будут уходить по расписанию: 28-го числа на следующий месяц и 1-го добором."
            }
            Text(text, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
    if (sendAll) {
        val waiting = state.waiting.size
        val paidNoReceipt = state.paidNoReceipt.size
        val beforeStart = state.beforeStart.size
        // The note appears only when some children have not started classes yet. Those children
        // get no receipt for this month. Both plural and them pick the word form by the count.
        val note = if (beforeStart == 0) {
            ""
        } else {
            "\n\n" + plural(beforeStart, "ребёнок", "ребёнка", "детей") +
                " — до начала занятий: " + them(beforeStart) + " за этот месяц квитанция не уйдёт."
        }
        PoolDialog(
            "Разослать квитанции?",
            { sendAll = false },
            {
                PoolGhostButton("Разослать", {
                    vm.sendReceipts()
                    sendAll = false
                })
            }
        ) {
            Text(
                "Ожидают отправки: $waiting, оплачено без квитанции: $paidNoReceipt, за ${monthTitle(state.month + "-01")}.$note",
                color = Neutral700,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
    }
    // Agree and makeup hand over to their own dialog by setting the next target and clearing this
    // one in the same callback, so two dispute dialogs are never shown together. Reject finishes
    // here.
    disputeTarget?.let { request ->
        DisputeDialog(
            request,
            { disputeAgree = request; disputeTarget = null },
            { disputeMakeup = request; disputeTarget = null },
            { note -> vm.rejectDispute(request, note); disputeTarget = null },
            { disputeTarget = null }
        )
    }
    disputeMakeup?.let { request ->
        DisputeMakeupDialog(
            request,
            { count, note -> vm.makeupDispute(request, count, note); disputeMakeup = null },
            { disputeMakeup = null }
        )
    }
    disputeAgree?.let { request ->
        DisputeAgreeDialog(
            request,
            { agreement -> vm.approveDispute(request, agreement); disputeAgree = null },
            { disputeAgree = null }
        )
    }
}

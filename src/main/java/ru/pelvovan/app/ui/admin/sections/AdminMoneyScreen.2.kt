package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.pelvovan.app.LocalPool
import ru.pelvovan.app.rememberFilePicker
import ru.pelvovan.app.core.design.ErrorState
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolDialog
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolToastHost
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AssignConfirmDialog
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.OverlapConfirmDialog

// Раздел «Оплаты»: список оплат, импорт выписки и диалоги отметки, снятия и привязки платежей.
@Composable
fun AdminMoneyScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val pool = LocalPool.current
    // viewModel() keeps one instance per owner, so the initializer runs only when that instance is
    // first created, not on each recomposition.
    val moneyVm: MoneyViewModel = viewModel(factory = viewModelFactory {
        initializer { MoneyViewModel(pool.api) }
    })
    val state by moneyVm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { moneyVm.opened() }
    PoolBackHandler(onBack = onBack)

    // Each pick holds its dialog open, and null or false hides it. These are plain remember
    // values, so an open dialog is lost on a configuration change.
    var methodPick by remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    var cancelPick by remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    var guessPick  by remember { mutableStateOf<Triple<MoneyRow, String, MoneyGuess>?>(null) }
    var assignPick    by remember { mutableStateOf<MoneyUnmatched?>(null) }
    var dropPick      by remember { mutableStateOf<MoneyUnmatched?>(null) }
    var clearMonthPick by remember { mutableStateOf(false) }
    var remindPick     by remember { mutableStateOf(false) }

    // Выбранный файл выписки уходит в модель на импорт.
    val pickStatement = rememberFilePicker { file ->
        if (file != null) moneyVm.sendStatement(file)
    }

    Box(Modifier.fillMaxSize()) {
        when {
            // The spinner replaces the list only on the first load, when there are no rows and no
            // error yet. Later reloads keep the rows on screen and show progress through
            // PoolRefreshBox.
            state.loading && state.rows.isEmpty() && state.error == null -> Column(
                Modifier.padding(horizontal = PoolScreenPadding), verticalArrangement = Arrangement.Top,
            ) {
                ScreenHeader("Оплаты", onBack = onBack)
                Loading()
            }
            // The error page appears only when there is nothing to show. An error that arrives
            // while rows are loaded falls through to the list branch.
            state.rows.isEmpty() && state.error != null -> Column(
                Modifier.padding(horizontal = PoolScreenPadding), verticalArrangement = Arrangement.Top,
            ) {
                ScreenHeader("Оплаты", onBack = onBack)
                ErrorState("Не удалось загрузить оплаты", state.error, moneyVm::refresh)
            }
            else -> PoolRefreshBox(refreshing = state.loading, onRefresh = moneyVm::refresh) {
            }
        }

        // Placed last in the Box, so the toast draws above whichever branch is shown.
        PoolToastHost(message = state.message, onDismiss = moneyVm::clearMessage)
    }

    // The pick is cleared right after calling mark, so the dialog closes without waiting for the
    // result.
    methodPick?.let { (row, month) ->
        PayMethodDialog(
            row = row, month = month,
            loadOverpay = { moneyVm.overpayCaseOrNull(row.athleteId, month) },
            onPick = { method, plan -> moneyVm.mark(row, month, method, plan); methodPick = null },
            onDismiss = { methodPick = null },
        )
    }

    // Overlap and assign questions live in the model state, not in local picks. Only the model's
    // cancel and confirm calls close them.
    state.overlap?.let { o ->
        OverlapConfirmDialog(
            ask = o.ask,
            busy = state.busy,
            confirmLabel = "Отметить",
            onCancel = moneyVm::cancelOverlap,
            onConfirm = moneyVm::confirmOverlap,
        )
    }
    state.assignAsk?.let { a ->
        AssignConfirmDialog(
            ask = a.ask,
            payerLabel = a.row.label,
            payerMiddle = a.row.athleteMiddleName,
            amount = a.amount,
            months = a.line,
            moving = a.payment != null,
            onConfirm = moneyVm::confirmAssign,
            // Плательщик не из семьи: с платежом — заново выбрать ребёнка, без него — отклонить запрос.
            onReject = {
                when {
                    // Reasons other than payer_not_family only close the question and leave the
                    // payment where it was.
                    a.ask.reason != "payer_not_family" -> moneyVm.cancelAssign()
                    // The pending question is closed first, then the same payment goes back into
                    // the child picker so another child can be chosen for it.
                    a.payment != null -> { moneyVm.cancelAssign(); assignPick = a.payment }
                    else -> moneyVm.rejectAsked()
                }
            },
            onDismiss = moneyVm::cancelAssign,
        )
    }

    cancelPick?.let { (row, month) ->
        val paid = row.paid[month]
        PoolDialog(
            title = "Убрать оплату за ${monthTitle(month)}?",
            onDismiss = { cancelPick = null },
            actions = {
                TextButton(onClick = { moneyVm.unmark(row, month); cancelPick = null }) { Text("Убрать") }
            },
        ) {
            KidNameText(row.fullName, row.accountNo, style = MaterialTheme.typography.titleMedium)
            // A missing method or acceptance date drops out of the line. With only amount and
            // method, the result is two parts joined by " · ".
            if (paid != null) Text(
                listOfNotNull(money(paid.amount.toLong()), payMethodName(paid.method),
                    paid.paidAt?.let { "принято ${formatDate(it)}" }).joinToString(" · "),
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Text(
                "Абонемент за этот месяц тоже отменится. Клиенту ничего не уходит.",
                color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }

    guessPick?.let { (row, month, guess) ->
        GuessDialog(
            row = row, month = month, guess = guess,
            onAccept = { moneyVm.acceptGuess(row, month, guess); guessPick = null },
            onReject = { moneyVm.rejectGuess(guess); guessPick = null },
            onDismiss = { guessPick = null },
        )
    }

    // Привязка платежа к ребёнку: выбор из всего списка сетки.
    assignPick?.let { u ->
        ChildPickerDialog(
            title = "Чей это платёж?",
            subtitle = listOfNotNull(
                money(u.amount),
                u.paidOn?.let { "пришли ${formatDate(it)}" },
            ).joinToString(" · ") +
                ". Деньги встанут тем месяцем, когда пришли; у отчисленного с долгом — в его неоплаченную квитанцию.",
            confirmLabel = "Записать оплату",
            rows = state.rows,
            onPick = { row ->
                moneyVm.assign(u, row)
                assignPick = null
            },
            onDismiss = { assignPick = null },
            selectedAthleteId = u.guess?.athleteId,
        )
    }

    dropPick?.let { dr ->
        PoolDialog(
            title = "Убрать платёж из списка?",
            onDismiss = { dropPick = null },
            actions = {
                TextButton(onClick = { moneyVm.dismissUnmatched(dr); dropPick = null }) { Text("Убрать") }
            },
            body = {
                val head = listOfNotNull(
                    money(dr.amount),
                    dr.paidOn?.let { "от ${formatDate(it)}" },
                    dr.details.takeIf { it.isNotBlank() }?.let { "«$it»" },
                ).joinToString(" · ")
                Text(
                    "$head. Строка уйдёт из списка и обратно не вернётся, даже если " +
                        "снова загрузить ту же выписку. Деньги при этом никуда не списываются. " +
                        "Так поступают с эквайрингом и переводами между своими счетами: " +
                        "к тренировкам они отношения не имеют.",
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                )
            },
        )
    }

    if (clearMonthPick) {
        // The count for a month is the number of rows with a payment in it. For example, 3 paid
        // rows out of 10 give 3.
        ClearMonthDialog(
            months = state.months,
            thisMonth = state.thisMonth,
            countFor = { m -> state.rows.count { it.paid[m] != null } },
            onPick = { m -> moneyVm.unmarkMonth(m); clearMonthPick = false },
            onDismiss = { clearMonthPick = false },
        )
    }

    if (remindPick) {
        // The family count in the text and the list sent by remind are read from the same state
        // snapshot.
        val unpaid = state.unpaid
        PoolDialog(
            title = "Напомнить об оплате?",
            onDismiss = { remindPick = false },
            actions = {
                TextButton(onClick = { moneyVm.remind(unpaid); remindPick = false }) { Text("Напомнить") }
            },
            body = {
                Text(
                    "Уйдёт сообщение в приложение и личный кабинет " +
                        plural(unpaid.size, "семье", "семьям", "семьям") +
                        ", у которых ${monthTitle(state.thisMonth)} не оплачен.\n\n" +
                        "Напоминание уходит само в 10:00 — 1-го, 5-го и с 10-го, " +
                        "пока не оплатят. Кнопка нужна, чтобы написать прямо сейчас.",
                    color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                )
            },
        )
    }
}

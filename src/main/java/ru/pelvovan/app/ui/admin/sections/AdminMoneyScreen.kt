/*
 * Shows the admin payments screen: a grid of paid months per child, totals, unmatched bank
 * payments, a statement upload, a feed of payments recognized from statements, plan prices, and
 * dialogs for marking, unmarking, assigning and clearing payments. AdminMoneyScreen gets a
 * MoneyViewModel built from the ApiService in LocalPool, collects its MoneyState, and keeps the
 * target of each open dialog in local Compose state. MoneyBody and its child composables draw that
 * state and send taps back as callbacks. Every server write goes through the view model: it sets
 * busy, calls the API, puts the result text in message for the toast, then calls load to fetch the
 * board again. A mark or an assignment can become a question from the server, which is stored in
 * state, shown as a dialog and answered by repeating the call with a confirmation.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelvovan.app.core.design.foldYo
import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.AssignAsk
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyStatementRow
import ru.pelvovan.app.ui.admin.kidFullName
import ru.pelvovan.app.ui.admin.kidNoAsked
import ru.pelvovan.app.ui.admin.kidNoQuery
import ru.pelvovan.app.ui.admin.kidNoText
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyUnmatched
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.AssignConfirmDialog
import ru.pelvovan.app.ui.admin.KidNameText
import ru.pelvovan.app.ui.admin.OverlapConfirmDialog
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import kotlin.math.roundToInt
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.SectionKicker
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.data.remote.MoneyCovered
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.painterResource
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral200
import ru.pelvovan.app.core.design.PoolCornerTiny
import ru.pelvovan.app.data.remote.MoneyCell
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_check_circle
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import androidx.compose.foundation.border
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.core.design.DateField
import ru.pelvovan.app.core.design.shiftDays
import ru.pelvovan.app.data.remote.MoneyRecognized
import kotlin.math.abs
import ru.pelvovan.app.data.remote.MoneyRecognizedItem
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolRadio
import ru.pelvovan.app.data.remote.MoneyDebtMonth
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.Color
import ru.pelvovan.app.data.remote.MoneyExpected
import ru.pelvovan.app.data.remote.MoneyGuessPlan
import ru.pelvovan.app.data.remote.MoneyBefore
import ru.pelvovan.app.data.remote.MoneyStatement
import ru.pelvovan.app.data.remote.PlanItem
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.min
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.MoneyOverpayDecision
import ru.pelvovan.app.data.remote.assignAsk
import ru.pelvovan.app.data.remote.assignUnmatched
import ru.pelvovan.app.data.remote.detachUnmatched
import ru.pelvovan.app.data.remote.dismissUnmatched
import ru.pelvovan.app.data.remote.markPaid
import ru.pelvovan.app.data.remote.moneyBoard
import ru.pelvovan.app.data.remote.overlapAsk
import ru.pelvovan.app.data.remote.overpayCase
import ru.pelvovan.app.data.remote.overpayDecide
import ru.pelvovan.app.data.remote.recognizedFromStatement
import ru.pelvovan.app.data.remote.RemindRequest
import ru.pelvovan.app.data.remote.setPlanPrices
import ru.pelvovan.app.data.remote.setReceiptAmount
import ru.pelvovan.app.data.remote.unmarkMonth
import ru.pelvovan.app.data.remote.unmarkPaid
import ru.pelvovan.app.data.remote.uploadStatement
import ru.pelvovan.app.data.remote.userMessage
import androidx.compose.foundation.layout.imePadding
import kotlin.math.max
import ru.pelvovan.app.core.design.Neutral500
import ru.pelvovan.app.core.design.Neutral600
import ru.pelvovan.app.core.design.Neutral800
import androidx.compose.runtime.produceState

private const val RemindChunk = 200

/** Короткие названия месяцев для подписи периода. */
private val MONTHS_SHORT = listOf("янв", "фев", "мар", "апр", "май", "июн",
    "июл", "авг", "сен", "окт", "ноя", "дек")

/**
 * Row height shared by the name column and the month cells. The two sides of the grid are separate
 * columns, so rows line up only because both use this value.
 */
private val GridRowHeight = 52.dp
/**
 * Header height shared by the "Спортсмен" label box and the row of month labels, for the same
 * alignment reason as GridRowHeight.
 */
private val GridHeadHeight = 28.dp
/**
 * Width of one month cell and of its header box, so each label sits over its column.
 */
private val GridCellWidth = 46.dp
/**
 * Width of the fixed name column, including its start padding.
 */
private val GridNameWidth = 158.dp

/** Подпись периода: `"2026-06"` в `"июн 26"`. */
private fun shortMonth(iso: String): String {
    // The month number is read from characters 5–6, so the input needs at least seven characters.
    // If they are not a number, the input is returned unchanged. A number outside 1..12 gives an
    // empty name, leaving only a space and the year digits.
    val m = iso.substring(5, 7).toIntOrNull() ?: return iso
    val name = MONTHS_SHORT.getOrElse(m - 1) { "" }
    // Characters 2–3 are the last two digits of a four-digit year. For example, month digits "06"
    // give "июн" followed by those two digits.
    return "$name ${iso.substring(2, 4)}"
}

/**
 * Name shown everywhere on this screen, built by kidFullName from the first-name and middle-name
 * fields.
 */
private val MoneyRow.fullName: String
    get() = kidFullName(athleteName, athleteMiddleName)

/** Подпись строки: имя и номер ученика. */
private val MoneyRow.label: String
    get() = listOfNotNull(fullName, kidNoText(accountNo)).joinToString(" · ")

/**
 * Placeholder question for a new assignment job. assignTo replaces it with the server's question
 * when the server asks for confirmation, and the dialog shows only a stored question.
 */
private val NoAsk = AssignAsk("", "", "")

/**
 * Подходит ли строка под запрос. Запрос можно ввести и как подпись из
 * карточки ребёнка; тогда ищем по номеру счёта, а не по тексту.
 */
private fun MoneyRow.found(query: String): Boolean {
    // The query is trimmed and folded with foldYo before any comparison, so a blank query matches
    // every row.
    val q = query.trim().foldYo()
    if (q.isEmpty()) return true
    // Запрос как подпись из карточки: сравниваем только номер.
    kidNoAsked(query)?.let { return accountNo?.toString() == it }
    // Пятизначный номер без подписи тоже ищем по счёту.
    val asNo = kidNoQuery(query).takeIf { it.length == 5 && it.all(Char::isDigit) }
    // A row matches when the folded query is a substring of name plus group, or of name, middle
    // name and group, or when a five-digit query equals the account number. Both joined strings
    // are tried because a query that spans the name and the group only fits the first one once a
    // middle name sits between them. Example: query "12345" matches accountNo 12345 even when no
    // name contains those digits.
    return listOfNotNull(athleteName, groupName).joinToString(" ").foldYo().contains(q) ||
        listOfNotNull(athleteName, athleteMiddleName, groupName).joinToString(" ").foldYo().contains(q) ||
        (asNo != null && accountNo?.toString() == asNo)
}

/**
 * Ребёнок строки выписки, одной строкой для показа в ленте. У расщеплённого
 * платежа детей несколько, тогда весь список «имя · № и имя · №».
 */
private fun MoneyStatementRow.kidsLabel(): String? = when {
    // Split parts come first. When split is not empty, the row's own athlete fields are ignored;
    // each part becomes "name · number" and the parts are joined with " и ".
    split.isNotEmpty() ->
        split.joinToString(" и ") { p ->
            listOfNotNull(kidFullName(p.athleteName, p.athleteMiddleName), kidNoText(p.accountNo))
                .joinToString(" · ")
        }
    // Without split parts there is one child label. With no athlete the result is null, and
    // StatementBlock then falls back to other details or to "плательщик не найден".
    athleteName != null ->
        listOfNotNull(kidFullName(athleteName, athleteMiddleName), kidNoText(accountNo))
            .joinToString(" · ")
    else -> null
}

/** Слова об оплате: сумма и дата поступления, или null, если сказать нечего. */
private fun paymentWords(amount: String?, paidOn: String?): String? =
    listOfNotNull(amount?.ifBlank { null }, paidOn?.let { "пришли ${formatDate(it)}" })
        .joinToString(" · ").ifBlank { null }

/** Понятное имя способа оплаты, или слова об отсутствии способа. */
private fun payMethodName(method: String?): String = when (method) {
    "qr" -> "чек по QR"
    "cash" -> "наличные"
    "card" -> "карта"
    "online" -> "онлайн"
    "transfer" -> "перевод"
    // Null and the empty code both count as no method. Any code not listed here is shown as it
    // came from the server.
    null, "" -> "способ не указан"
    else -> method
}

/**
 * Full-width padded column that centres the spinner, for inline loading spots.
 */
@Composable
fun CenteredSpinner() {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spinner()
    }
}

/** Крутилка загрузки. */
@Composable
private fun Spinner() {
    CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = MaterialTheme.colorScheme.primary,
        strokeWidth = 2.5.dp
    )
}

/** Сноска под полем; без текста остаётся прозрачной, чтобы держать место. */
@Composable
private fun DialogFootnote(text: String?) {
    // The text is always laid out and only its alpha changes, so a note appearing or disappearing
    // does not move the content below it.
    Text(
        text.orEmpty(),
        fontSize = 12.sp, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 14.dp, top = 4.dp, bottom = 4.dp)
            .alpha(if (text == null) 0f else 1f)
    )
}

/**
 * Full-width padded column that centres one message.
 */
@Composable
fun ErrBox(msg: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(msg, style = MaterialTheme.typography.bodyMedium)
    }
}

// Раздел «Оплаты»: список оплат, импорт выписки и диалоги отметки, снятия и привязки платежей.
@Composable
fun AdminMoneyScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    // The API client comes from the composition local. viewModel builds MoneyViewModel only for
    // the first request from this ViewModelStoreOwner; later recompositions get the same instance
    // and keep its state.
    val pool = LocalPool.current
    val moneyVm: MoneyViewModel = viewModel(factory = viewModelFactory {
        initializer { MoneyViewModel(pool.api) }
    })
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // grid stops updating while the screen is in the background.
    val state by moneyVm.state.collectAsStateWithLifecycle()
    // Runs once when the screen enters composition. It collapses the recognized feed, resets it to
    // today and calls refresh, which also drops any earlier statement result.
    LaunchedEffect(Unit) { moneyVm.opened() }
    PoolBackHandler(onBack = onBack)

    // Each of these holds the target of one dialog. A non-null value (or true) shows the dialog,
    // and the dialog's callbacks set it back. This one and cancelPick hold the tapped row and its
    // month key.
    var methodPick by remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    var cancelPick by remember { mutableStateOf<Pair<MoneyRow, String>?>(null) }
    // A tapped cell with a pending guess: row, month and the guess shown in GuessDialog.
    var guessPick  by remember { mutableStateOf<Triple<MoneyRow, String, MoneyGuess>?>(null) }
    // Unmatched payment being assigned to a child. It is also set from the assign-confirm dialog
    // to reopen the picker for the same payment.
    var assignPick    by remember { mutableStateOf<MoneyUnmatched?>(null) }
    var dropPick      by remember { mutableStateOf<MoneyUnmatched?>(null) }
    // These two flags open the clear-month and reminder dialogs, which take their data from state
    // at that moment.
    var clearMonthPick by remember { mutableStateOf(false) }
    var remindPick     by remember { mutableStateOf(false) }

    // Выбранный файл выписки уходит в модель на импорт.
    val pickStatement = rememberFilePicker { file ->
        if (file != null) moneyVm.sendStatement(file)
    }

    // Box so the toast host can overlay whichever branch is drawn below.
    Box(Modifier.fillMaxSize()) {
        when {
            // Full-screen loader only for a first load. Once rows exist, a reload keeps the grid
            // visible and shows the pull-to-refresh indicator instead.
            state.loading && state.rows.isEmpty() && state.error == null -> Column(
                Modifier.padding(horizontal = PoolScreenPadding), verticalArrangement = Arrangement.Top,
            ) {
                ScreenHeader("Оплаты", onBack = onBack)
                Loading()
            }
            // Error page only when no rows have loaded. An error during a later reload leaves the
            // previous grid in place, and the retry calls refresh.
            state.rows.isEmpty() && state.error != null -> Column(
                Modifier.padding(horizontal = PoolScreenPadding), verticalArrangement = Arrangement.Top,
            ) {
                ScreenHeader("Оплаты", onBack = onBack)
                ErrorState("Не удалось загрузить оплаты", state.error, moneyVm::refresh)
            }
            else -> PoolRefreshBox(refreshing = state.loading, onRefresh = moneyVm::refresh) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // Callbacks are positional, in MoneyBody's parameter order: pay, unpay, guess,
                    // assign, dismiss, clear month, remind and pick statement.
                    MoneyBody(
                        state, moneyVm, onBack,
                        { row, m -> methodPick = row to m },
                        { row, m -> cancelPick = row to m },
                        { row, m, g -> guessPick = Triple(row, m, g) },
                        { assignPick = it },
                        { dropPick = it },
                        { clearMonthPick = true },
                        { remindPick = true },
                        pickStatement,
                    )
                }
            }
        }

        // Every action result and error text ends up in state.message and is shown here.
        // Dismissing clears it in the model.
        PoolToastHost(message = state.message, onDismiss = moneyVm::clearMessage)
    }

    // loadOverpay runs inside the dialog's produceState. onPick hands the method and plan to mark
    // and closes the dialog at once; the result arrives later as a toast or an overlap question.
    methodPick?.let { (row, month) ->
        PayMethodDialog(
            row = row, month = month,
            loadOverpay = { moneyVm.overpayCaseOrNull(row.athleteId, month) },
            onPick = { method, plan -> moneyVm.mark(row, month, method, plan); methodPick = null },
            onDismiss = { methodPick = null },
        )
    }

    // Shown while the model holds an overlap question from a failed mark. Confirm repeats the same
    // mark with confirm set and the typed reason.
    state.overlap?.let { o ->
        OverlapConfirmDialog(
            ask = o.ask,
            busy = state.busy,
            confirmText = "Отметить",
            onCancel = moneyVm::cancelOverlap,
            onConfirm = moneyVm::confirmOverlap,
        )
    }
    // Shown while the model holds a confirmation question from assignUnmatched. canRepick is true
    // only for jobs started from the picker, because acceptGuess builds its job without a payment.
    state.assignAsk?.let { a ->
        AssignConfirmDialog(
            ask = a.ask,
            kid = a.row.label,
            kidMiddleName = a.row.athleteMiddleName,
            amount = a.amount,
            line = a.line,
            canRepick = a.payment != null,
            onYes = moneyVm::confirmAssign,
            // Плательщик не из семьи: с платежом — заново выбрать ребёнка, без него — отклонить запрос.
            onNo = {
                when {
                    // For any reason other than payer_not_family, "no" just closes the question
                    // and nothing is sent.
                    a.ask.reason != "payer_not_family" -> moneyVm.cancelAssign()
                    // Closing the question and setting assignPick reopens ChildPickerDialog for
                    // the same payment, so another child can be chosen.
                    a.payment != null -> { moneyVm.cancelAssign(); assignPick = a.payment }
                    else -> moneyVm.rejectAsked()
                }
            },
            onCancel = moneyVm::cancelAssign,
        )
    }

    // Confirmation for removing one paid mark. The details come from row.paid for that month as
    // loaded, and the unmark result arrives as a toast.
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
            // Amount, method name and acceptance date. The date is left out when paidAt is null,
            // while the method always has a word, even when none was recorded.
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

    // "Yes" accepts the guess through the same assign path as a manual pick. "No" detaches the
    // payment back to the unmatched list. Both close the dialog before the server answers.
    guessPick?.let { (row, month, guess) ->
        GuessDialog(
            row = row, month = month, guess = guess,
            onYes = { moneyVm.acceptGuess(row, month, guess); guessPick = null },
            onNo = { moneyVm.rejectGuess(guess); guessPick = null },
            onClose = { guessPick = null },
        )
    }

    // Привязка платежа к ребёнку: выбор из всего списка сетки.
    assignPick?.let { u ->
        ChildPickerDialog(
            title = "Чей это платёж?",
            note = listOfNotNull(
                money(u.amount),
                u.paidOn?.let { "пришли ${formatDate(it)}" },
            ).joinToString(" · ") +
                ". Деньги встанут тем месяцем, когда пришли; у отчисленного с долгом — в его неоплаченную квитанцию.",
            action = "Записать оплату",
            rows = state.rows,
            onPick = { row ->
                moneyVm.assign(u, row)
                assignPick = null
            },
            onClose = { assignPick = null },
            guessId = u.guess?.athleteId,
        )
    }

    // The header joins amount, date and quoted details. Blank details and a null date are left
    // out.
    dropPick?.let { dr ->
        PoolDialog(
            title = "Убрать платёж из списка?",
            onDismiss = { dropPick = null },
            actions = {
                TextButton(onClick = { moneyVm.dismiss(dr); dropPick = null }) { Text("Убрать") }
            },
            content = {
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

    // The dialog starts on the current month. paidIn counts loaded rows with a paid entry for the
    // chosen month, so the count covers only the months the board returned.
    if (clearMonthPick) {
        ClearMonthDialog(
            months = state.months,
            preset = state.thisMonth,
            paidIn = { m -> state.rows.count { it.paid[m] != null } },
            onClear = { m -> moneyVm.unmarkMonth(m); clearMonthPick = false },
            onClose = { clearMonthPick = false },
        )
    }

    // The unpaid list is read when the dialog composes and is the same list sent by remind, so the
    // number in the text matches the number of athletes sent.
    if (remindPick) {
        val unpaid = state.unpaid
        PoolDialog(
            title = "Напомнить об оплате?",
            onDismiss = { remindPick = false },
            actions = {
                TextButton(onClick = { moneyVm.remind(unpaid); remindPick = false }) { Text("Напомнить") }
            },
            content = {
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

/**
 * Same MoneyBody wiring as AdminMoneyScreen, but the dialog targets live in MutableState holders
 * passed in by the caller. onReload fills MoneyBody's last parameter, onPickStatement.
 */
@Composable
private fun AdminMoneyContent(model: MoneyViewModel, onBack: () -> Unit, onReload: () -> Unit,
    moneyState: State<MoneyState>,
    markState: MutableState<Pair<MoneyRow, String>?>,
    pendingMarkState: MutableState<Pair<MoneyRow, String>?>,
    guessState: MutableState<Triple<MoneyRow, String, MoneyGuess>?>,
    dismissState: MutableState<MoneyUnmatched?>,
    removeState: MutableState<MoneyUnmatched?>,
    reviewOpen: MutableState<Boolean>,
    remindOpen: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Reading the State through a delegate here makes this column recompose whenever the
        // model's state changes.
        val s by moneyState
        MoneyBody(
            s, model, onBack,
            { row, m -> markState.value = row to m },
            { row, m -> pendingMarkState.value = row to m },
            { row, m, g -> guessState.value = Triple(row, m, g) },
            { dismissState.value = it },
            { removeState.value = it },
            { reviewOpen.value = true },
            { remindOpen.value = true },
            onReload,
        )
    }
}

/**
 * Cancel and remove buttons for an unmark confirmation. Remove calls unmark and clears the pending
 * pair before the server answers.
 */
@Composable
private fun MarkedRowActions(
    model: MoneyViewModel,
    row: MoneyRow,
    month: String,
    pendingMarkState: MutableState<Pair<MoneyRow, String>?>,
) {
    PoolButton("Отмена", { pendingMarkState.value = null }, PoolButtonVariant.Secondary)
    PoolButton("Убрать", {
        model.unmark(row, month)
        pendingMarkState.value = null
    }, destructive = true)
}

/**
 * Cancel and remove buttons for dismissing an unmatched payment. Dismissal goes through act, so
 * the outcome is shown as a toast.
 */
@Composable
private fun UnmatchedActions(
    model: MoneyViewModel,
    unmatched: MoneyUnmatched,
    removeState: MutableState<MoneyUnmatched?>,
) {
    PoolButton("Отмена", { removeState.value = null }, PoolButtonVariant.Secondary)
    PoolButton("Убрать", {
        model.dismiss(unmatched)
        removeState.value = null
    }, destructive = true)
}

/**
 * Cancel and send buttons for the reminder confirmation. The list passed in is exactly what is
 * sent.
 */
@Composable
private fun RemindActions(
    model: MoneyViewModel,
    list: List<MoneyRow>,
    remindOpen: MutableState<Boolean>,
) {
    PoolButton("Отмена", { remindOpen.value = false }, PoolButtonVariant.Secondary)
    PoolButton("Напомнить", {
        model.remind(list)
        remindOpen.value = false
    })
}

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
    // shown is a computed property, so filtering and sorting run again on every composition of the
    // body.
    val shown = state.shown
    val month = state.thisMonth
    // All write buttons and cell taps are disabled while an action or a statement upload is
    // running. act and the mark and assign paths also ignore calls while busy.
    val canWrite = !state.busy && !state.statementLoading

    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // The subtitle counts unpaid rows for the current month. When there are none it reads
        // "заплатили все".
        val rest = if (state.unpaid.isEmpty()) {
            "заплатили все"
        } else {
            plural(state.unpaid.size, "должник", "должника", "должников")
        }
        ScreenHeader(title = "Оплаты", subtitle = "${monthTitle(month)} · $rest", onBack = onBack)
        // The recognized feed draws nothing until the board returns a recognized payload.
        RecognizedBlock(state, vm::toggleRecognized, vm::recognizedGo)

        // onQuery only stores the text. The filter is applied by MoneyState.shown on the next
        // composition.
        PoolField(state.query, vm::onQuery, label = "Поиск по фамилии", modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        // Index 0 means debtors first, so the segment and debtFirst map to each other in both
        // directions.
        PoolSegment(
            options = listOf("Сначала должники", "Сначала оплатившие"),
            selected = if (state.debtFirst) 0 else 1,
            onSelect = { vm.onSort(it == 0) },
        )
        // The explanation mentions the confirmation because every cell tap opens a dialog or a
        // toast; none writes directly.
        SectionKicker("Оплаты по месяцам")
        Text(
            "Клетка — оплата за месяц. Нажатие ставит или снимает её и всегда спрашивает.",
            color = Neutral700, fontSize = 13.5.sp, lineHeight = 18.sp,
        )
    }
    Spacer(Modifier.height(10.dp))

    // Two empty texts: no rows at all, and a search with no hits.
    if (shown.isEmpty()) {
        EmptyState(
            title = if (state.query.isBlank()) "Оплат ещё нет" else "По этой фамилии никого нет",
            text = if (state.query.isBlank()) "Сетка заполнится, когда за кого-нибудь заплатят." else null,
        )
    } else {
        // Tapping a fully covered cell explains instead of acting, and the text depends on c.by.
        // For "rolled" it names the month the debt went into, built from c.into plus "-01". Any
        // other value names the covering amount, rounded to whole rubles, marked "зачёт" for
        // "credit" and "с баланса" otherwise.
        MoneyGrid(state.months, shown, month, canWrite, onPay, onUnpay, onGuess) { row, m, c ->
            val why = if (c.by == "rolled")
                "${row.fullName}: ${monthTitle(m)} оплачен в квитанции за " +
                    "${monthTitle((c.into ?: "") + "-01")} — долг этого месяца вошёл в неё. " +
                    "Снять — снимите оплату того месяца."
            else
                "${row.fullName}: ${monthTitle(m)} оплачен переплатой " +
                    "(${money(c.amount.roundToInt().toLong())}" +
                    (if (c.by == "credit") ", зачёт" else ", с баланса") +
                    "). Снять — в кабинете на сайте, «Разобрать переплату» в месяце, откуда пришли деньги."
            // The explanation goes into the same toast as action results.
            vm.tell(why)
        }
        // Totals use the shown rows, so a search also narrows the received and expected sums.
        MoneyTotals(shown, month)
    }

    // Месяцы до учебного года: кнопка скрывает их или показывает.
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // from is set only while early months are loaded. Then the button offers to hide them;
        // otherwise it offers them only when the board reported marks before the school year.
        val before = state.before
        when {
            state.from != null -> {
                Spacer(Modifier.height(12.dp))
                PoolButton("Только учебный год", vm::hideEarly, variant = PoolButtonVariant.Ghost)
            }
            // A before object with a zero count shows nothing, so an empty early period has no
            // button.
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
        // Each unmatched payment gets its own block with assign and dismiss buttons, both disabled
        // while writes are blocked.
        for (u in state.unmatched) {
            UnmatchedRow(u, canWrite, { onAssign(u) }, { onDismiss(u) })
        }
    }

    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // The statement block always shows the upload button. The parse result below it appears
        // only after a successful upload.
        StatementBlock(state, onPickStatement)
        // The prices editor appears only when the board returned a plan.
        state.plan?.let { PricesBlock(it, canWrite, vm::savePrices) }

        SectionKicker("Ещё")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The reminder button appears only while someone is unpaid this month, and its label
            // shows how many.
            if (state.unpaid.isNotEmpty()) {
                PoolButton(
                    "Напомнить сейчас · ${state.unpaid.size}", onRemind,
                    variant = PoolButtonVariant.Secondary, enabled = canWrite, compact = true,
                )
            }
            // The clear-month button is always shown, but it is disabled while writes are blocked.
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

/** Таблица оплат: слева фиксированная колонка спортсменов, справа прокручиваемые
 *  по горизонтали месяцы с ячейками оплаты. */
@Composable
private fun MoneyGrid(
    months: List<String>,
    rows: List<MoneyRow>,
    now: String,
    enabled: Boolean,
    onPay: (MoneyRow, String) -> Unit,
    onUnpay: (MoneyRow, String) -> Unit,
    onGuess: (MoneyRow, String, MoneyGuess) -> Unit,
    onCovered: (MoneyRow, String, MoneyCovered) -> Unit = { _, _, _ -> },
) {
    // One horizontal scroll state covers the months column only. The name column stays outside it,
    // so names remain in view while months move.
    val scroll = rememberScrollState()
    // Левая колонка ФИ фиксированная (шапка + имена); правая — список месяцев на
    // всю длину, уезжает целиком.
    Row(Modifier.fillMaxWidth()) {
        // The start padding is part of GridNameWidth, so the text itself gets GridNameWidth minus
        // PoolScreenPadding.
        Column(Modifier.width(GridNameWidth).padding(start = PoolScreenPadding)) {
            // Ровно та высота, что у строки месяцев справа (GridHeadHeight), чтобы строки сошли.
            Box(Modifier.height(GridHeadHeight), contentAlignment = Alignment.CenterStart) {
                Text("Спортсмен", style = MaterialTheme.typography.labelSmall, color = Cyan700)
            }
            // Names are drawn in the same order as the month rows, each in a box of GridRowHeight.
            // The two columns stay aligned only while both iterate the same list with the same
            // height.
            rows.forEach { r ->
                val middleName = r.athleteMiddleName?.trim()?.takeIf { it.isNotEmpty() }
                Column(Modifier.height(GridRowHeight).fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    // A middle name adds a line, so every line shrinks slightly to fit three lines
                    // into the fixed row height.
                    Text(
                        r.athleteName,
                        fontSize = if (middleName == null) 14.sp else 13.5.sp,
                        lineHeight = if (middleName == null) 18.sp else 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (middleName != null) {
                        Text(
                            middleName,
                            fontSize = 12.5.sp,
                            lineHeight = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = Ink,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Account number text and group; a row without a group shows "без группы".
                    Text(
                        listOfNotNull(kidNoText(r.accountNo), r.groupName ?: "без группы").joinToString(" · "),
                        fontSize = if (middleName == null) 12.sp else 11.5.sp,
                        lineHeight = if (middleName == null) 15.sp else 14.sp,
                        color = Neutral700,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The header and all month rows scroll horizontally as one block, so columns stay under
        // their labels.
        Column(Modifier.horizontalScroll(scroll).padding(end = PoolScreenPadding)) {
            // Шапка с короткими именами месяцев; текущий месяц подсвечен.
            Row(Modifier.height(GridHeadHeight), verticalAlignment = Alignment.CenterVertically) {
                // Only a month string exactly equal to now is highlighted.
                months.forEach { m ->
                    Box(Modifier.width(GridCellWidth), contentAlignment = Alignment.Center) {
                        Text(
                            shortMonth(m),
                            fontSize = 11.sp, lineHeight = 14.sp,
                            fontWeight = if (m == now) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (m == now) Cyan700 else Neutral700,
                        )
                    }
                }
            }
            rows.forEach { r ->
                Row(Modifier.height(GridRowHeight), verticalAlignment = Alignment.CenterVertically) {
                    // Each cell looks up the same month key in the row's maps: paid mark, pending
                    // guess, cover, settled-via, debt, shortfall and bill.
                    months.forEach { m ->
                        val cell = r.paid[m]
                        val g = r.pending[m]
                        val cov = r.covered[m]; val sv = r.settledVia[m]
                        val dg = r.debt[m]
                        val short = r.hostShort[m]
                        val billed = r.billed[m]
                        // Сумма для ячейки: недостача плюс внесённое, иначе начислено плюс
                        // внепериодный долг минус зачтённое.
                        val unsettled = when {
                            // With a shortfall, the cell total is what was paid plus what is
                            // short. Example: paid 2500 and short 500 give 3000; PayCell then sees
                            // a gap of 500 and draws the cell magenta.
                            short != null -> (cell?.amount ?: 0.0) + short
                            // Otherwise the total is the bill plus debt from outside the period
                            // minus what was settled another way. Example: billed 3000, no outside
                            // debt, settled 1000 gives 2000; a mark of 2000 then gives no gap and
                            // a cyan cell.
                            billed != null -> billed + (dg?.outside ?: 0.0) - (sv?.amount ?: 0.0)
                            else -> null
                        }
                        // The computed total is passed as PayCell's billed value, and a null total
                        // means no comparison is made.
                        PayCell(cell, unsettled, g, cov, enabled) {
                            // Одно действие на ячейку: снять оплату, разобрать ожидающую,
                            // открыть закрытый период или оплатить.
                            when {
                                // Order matters: a mark wins over a guess, a guess over a full
                                // cover, and a partial cover or an empty cell opens the pay
                                // dialog.
                                cell != null -> onUnpay(r, m)
                                g != null -> onGuess(r, m, g)
                                cov != null && cov.full -> onCovered(r, m, cov)
                                else -> onPay(r, m)
                            }
                        }
                    }
                }
            }
        }
    }
}

private val GridDateWidth: Dp = 48.dp

@Composable
private fun PayCell(
    cell: MoneyCell?,
    billed: Double?,
    guess: MoneyGuess?,
    /* Покрывался ли день переплатой клиента. Учитывается только
     * если ячейка не отмечена сама. */
    covered: MoneyCovered? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Счёт больше оплаты более чем на ½ руб — фиолетовый.
    val diff = if (cell != null && billed != null && billed > 0) billed - cell.amount else 0.0
    // The gap is the total minus the marked amount, counted only when both exist and the total is
    // above zero. Example: total 3000 and paid 2400 give 600, above the threshold, so magenta;
    // paid 2999.6 gives 0.4 and stays cyan.
    val surplus = diff > 0.5
    // Оплачено переплатой полностью → циан, частично → фиолет.
    val coveredOnly = cell == null && covered != null
    // Background priority matches the tap order in MoneyGrid: own mark, then cover, then guess,
    // else grey.
    val bg = when {
        cell != null ->
            if (surplus) Magenta100 else Cyan100
        // coveredOnly already checked that covered is not null, which is what the non-null
        // assertion relies on.
        coveredOnly ->
            if (covered!!.full) Cyan100 else Magenta100
        guess != null -> Magenta100
        else -> Neutral200
    }
    // The outer box is the whole cell and the tap target. clickable is disabled while writes are
    // blocked, so taps do nothing then.
    Box(
        modifier = Modifier
            .width(GridCellWidth)
            .height(GridRowHeight)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The inner 30dp tile carries the colour and the glyph, centred in the larger tap area.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(PoolCornerTiny))
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph follows the same priority as the background, so colour and icon always
            // describe the same case.
            when {
                cell != null ->
                    // Глиф галочки берётся из общего ресурса.
                    Icon(
                        painter = painterResource(Res.drawable.ic_check_circle),
                        contentDescription = "оплачено",
                        modifier = Modifier.size(17.dp),
                        tint = if (surplus) Magenta700 else Cyan700,
                    )
                coveredOnly ->
                    Icon(
                        painter = painterResource(Res.drawable.ic_check_circle),
                        contentDescription = if (covered!!.full) "оплачено переплатой" else "частично оплачено переплатой",
                        modifier = Modifier.size(17.dp),
                        tint = if (covered.full) Cyan700 else Magenta700,
                    )
                // A question mark marks a payment waiting for the admin's decision in GuessDialog.
                guess != null ->
                    Text(
                        "?",
                        color = Magenta700,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp,
                    )
                else -> {}
            }
        }
    }
}

// ──────────────────────── пинч (масштаб таблицы) ────────────────────────

// Коэффициент zoom на момент начала сжима и якорная ячейка под пальцами.
private class PinchAnchor {
    var scaleAtStart: Float = 1f
    var dayIdx: Float = 0f
    var lineIdx: Float = 0f
}

// Totals block of the money screen: sums the paid and pending amounts for a month across
// the given rows and draws the two totals with a note about the number of children.
@Composable
private fun MoneyTotals(rows: List<MoneyRow>, month: String) {
    // Received is the sum of this month's marked amounts over the given rows; rows without a mark
    // add 0.
    val paid = rows.sumOf { it.paid[month]?.amount ?: 0.0 }
    val pending = rows.sumOf { row ->
        val paidAmount = row.paid[month]?.amount ?: 0.0
        val billed = row.billed[month] ?: row.price
        // Billed amount (if missing, the price) is what the row owes, paid or not. Example: price
        // 3000, billed 2500: unpaid gives 2500 pending; 1000 paid gives 1500.
        val required = billed
        // An overpaid row adds 0, never a negative value, so one overpayment does not lower what
        // others still owe. Example: billed 2000 and paid 2500 add 0.
        if (required > paidAmount) required - paidAmount else 0.0
    }
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            Column {
                Text("Получено", color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp)
                // toLong drops kopecks instead of rounding, so 1499.9 is shown as 1499.
                Text(money(paid.toLong()), color = Ink, style = MaterialTheme.typography.titleMedium)
            }
            Column {
                Text("Ожидается", color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp)
                // Any amount still expected is shown in magenta; zero is shown in the normal ink
                // colour.
                Text(money(pending.toLong()), color = if (pending > 0) Magenta700 else Ink, style = MaterialTheme.typography.titleMedium)
            }
        }
        Text("${plural(rows.size, "ребёнок", "ребёнка", "детей")} в списке. Ожидаемое считает цену за второго ребёнка и учтённый перерасчёт.", Modifier.padding(top = 8.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
}

// Row for a payment not matched to any child: amount, date and source,
// details, the guessed match and the assign and dismiss buttons.
@Composable
private fun UnmatchedRow(
    unmatched: MoneyUnmatched,
    enabled: Boolean,
    onAssign: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().poolBlock()) {
        Text(money(unmatched.amount), style = MaterialTheme.typography.titleMedium)
        // A missing date is spelled out, while a null source is simply left out.
        Text(
            listOfNotNull(unmatched.paidOn?.let { formatDate(it) } ?: "дата не указана", unmatched.source)
                .joinToString(" · "),
            fontSize = 13.sp,
            lineHeight = 17.sp,
            color = Neutral700,
        )
        // Payment details are shown in full so the admin can judge whose payment it is.
        Text(unmatched.details, fontSize = 13.5.sp, lineHeight = 18.sp, color = Ink,
            modifier = Modifier.padding(top = 6.dp))

        // shown only when a likely match was found
        unmatched.guess?.let { guess ->
            KidNameText(
                name = "похоже: ${kidFullName(guess.athleteName, guess.athleteMiddleName)}",
                no = guess.accountNo,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
                color = Ink,
                modifier = Modifier.padding(top = 4.dp),
            )
            // The group line appears only when the guess carries a group.
            guess.groupName?.let { Text(it, fontSize = 12.5.sp, lineHeight = 16.sp, color = Neutral700) }
        }

        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both buttons open confirmations in AdminMoneyScreen and are disabled while writes
            // are blocked.
            PoolButton("Привязать к ребёнку", onAssign, enabled = enabled, variant = PoolButtonVariant.Secondary, compact = true)
            PoolButton("Не наш платёж", onDismiss, enabled = enabled, variant = PoolButtonVariant.Ghost, compact = true)
        }
    }
}

// Bank statement block: the upload section, its button, the match counters and the list of statement rows.
@Composable
private fun StatementBlock(state: MoneyState, onPick: () -> Unit) {
    SectionKicker("Банковская выписка")
    Text(
        "Файл из интернет-банка — .csv, .xlsx или .txt: что сошлось, бассейн отметит сам, " +
            "сомнительное встанет в сетку знаком вопроса.",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    // The label shows progress during an upload. The button is disabled during the upload and
    // during any other running action.
    PoolButton(
        text = if (state.statementLoading) "Разбираем выписку…" else "Выбрать файл",
        onClick = onPick,
        variant = PoolButtonVariant.Secondary,
        enabled = !state.statementLoading && !state.busy,
    )

    // Everything below needs a parsed statement. refresh and a new upload set it to null, so an
    // old result disappears first.
    val statement = state.statement ?: return
    Spacer(Modifier.height(12.dp))
    state.statementName?.let {
        Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
    }
    Spacer(Modifier.height(6.dp))
    // Counter tags wrap onto further lines when they do not fit.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The counters come straight from the server's parse result.
        Tag("проведено ${statement.applied}", RowStatus.Ok)
        Tag("на проверку ${statement.pending}", RowStatus.Wait)
        Tag("не опознано ${statement.unknown}", RowStatus.Crit)
        // The "already" counter is shown only when some rows were handled before.
        if (statement.already > 0) Tag("уже было ${statement.already}", RowStatus.Info)
    }
    // The hint about question-mark cells appears only when some rows need review.
    if (statement.pending > 0) {
        Text(
            "Клетки со знаком вопроса в сетке выше — платежи, в которых бассейн не уверен. " +
                "Нажмите на такую: там строка выписки целиком, и решение за вами.",
            modifier = Modifier.padding(top = 10.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp,
        )
    }

    // Every row of the uploaded file, drawn without keys.
    for (row in statement.items) {
        // One block per statement row, in the server's order.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(money(row.amount.toLong()), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(10.dp))
                // Only "matched" and "review" have their own labels; any other state is shown as
                // unknown.
                Tag(
                    when (row.state) {
                        "matched" -> "проведено"
                        "review" -> "на проверку"
                        else -> "не опознано"
                    },
                    when (row.state) {
                        "matched" -> RowStatus.Ok
                        "review" -> RowStatus.Wait
                        else -> RowStatus.Crit
                    },
                )
            }
            // Date, child label and event title are joined, and the fallback text is used only
            // when all three are missing.
            val who = listOfNotNull(
                row.date?.let(::formatDate),
                row.kidsLabel(),
                row.eventTitle?.let { "взнос: $it" },
            ).joinToString(" · ").ifBlank { "плательщик не найден" }
            Text(who, modifier = Modifier.padding(top = 3.dp), color = Ink, fontSize = 13.5.sp, lineHeight = 18.sp)
            // Optional note attached to the row.
            row.note?.let {
                Text(it, color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // The raw statement line is shown last so the admin can check the match.
            Text(
                row.text,
                modifier = Modifier.padding(top = 3.dp),
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

@Composable
private fun RecognizedBlock(
    state: MoneyState,
    onToggle: () -> Unit,
    onDay: (String) -> Unit,
) {
    // No block until the board or a day request returns recognized data.
    val m = state.recognized ?: return
    // The reference "today" is the server's when it is a valid date, otherwise the device's, so
    // day words follow the server's calendar.
    val t = m.today.takeIf { isDate(it) } ?: today()
    // Если день не пришёл или это не дата — берём сегодняшний.
    val day = m.date.takeIf { isDate(it) } ?: t

    // The amount appears only when something was recognized, rounded to whole rubles. Example:
    // count 3 and amount 4500.4 show 3 followed by money(4500).
    val countPart = "Опознано из выписки · ${m.totals.count}${if (m.totals.count > 0) " · " + money(m.totals.amount.roundToInt().toLong()) else ""}"
    // Sources with a zero count are left out, and hand plus split are added together into one
    // "вручную" figure.
    val viaChunks = m.totals.via.let { v ->
        listOfNotNull(
            v.mail.takeIf { it > 0 }?.let { "из почты банка $it" },
            v.upload.takeIf { it > 0 }?.let { "из загруженной выписки $it" },
            (v.hand + v.split).takeIf { it > 0 }?.let { "вручную $it" },
            v.late.takeIf { it > 0 }?.let { "после заведения ребёнка $it" },
        )
    }
    // The subtitle starts with the day word, such as "сегодня" or a weekday, followed by the
    // source counts.
    val sub = (listOf(recognizedDayWord(day, t)) + viaChunks).joinToString(" · ")
    val shape = RoundedCornerShape(10.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 14.dp)
            .clip(shape)
            .border(1.dp, Neutral200, shape),
    ) {
        // The whole header row toggles the day view; the right-hand word shows which way it will
        // go.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(countPart, style = MaterialTheme.typography.titleMedium)
                Text(sub, fontSize = 13.sp, color = Neutral700, lineHeight = 17.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text(
                if (state.recognizedOpen) "свернуть" else "смотреть",
                fontSize = 13.sp, color = Cyan700, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
            )
        }
        // The day view is composed only while open, so its controls and rows cost nothing when
        // collapsed.
        if (state.recognizedOpen) {
            RecognizedDay(m, day, t, state.recognizedLoading, onDay)
        }
    }
}


/**
 * Both strings must parse as ISO dates, because LocalDate.parse throws otherwise. Callers pass
 * values checked with isDate or taken from today().
 */
private fun recognizedDayWord(day: String, now: String): String {
    // diff is now minus day in days. Values 0, 1 and 2 give relative words; anything else,
    // including a future day with a negative diff, gives a weekday name without a date.
    val diff = (java.time.LocalDate.parse(now).toEpochDay() - java.time.LocalDate.parse(day).toEpochDay()).toInt()
    val names = arrayOf("Воскресенье", "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота")
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and % 7 turns Sunday into 0 to match
    // the first name. Example: a Wednesday gives 3, "Среда", lowercased.
    return when (diff) {
        0 -> "сегодня"
        1 -> "вчера"
        2 -> "позавчера"
        else -> names.getOrElse(java.time.LocalDate.parse(day).dayOfWeek.value % 7) { "" }.lowercase()
    }
}

// Распознанное по выписке за выбранный день: выбор дня, переход на соседние дни
// и, если за день ничего нет, кнопка на последний день с опознанными строками.
@Composable
private fun RecognizedDay(
    recognized: MoneyRecognized,
    day: String,
    now: String,
    loading: Boolean,
    onDay: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Picking a date calls onDay, which recognizedGo checks; the field is disabled while a day
        // is loading.
        DateField(day, onDay, label = "День", enabled = !loading)
        FlowRow(
            modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            PoolButton(
                "← день", {
                    // shiftDays moves one day back, and recognizedGo then loads that day.
                    onDay(shiftDays(day, -1))
                }, PoolButtonVariant.Ghost, compact = true, enabled = !loading)
            // The forward button is enabled only while day is before now. Comparing the strings
            // gives date order here because both are ISO dates of the same length.
            PoolButton(
                "день →", {
                    onDay(shiftDays(day, +1))
                }, PoolButtonVariant.Ghost, compact = true, enabled = !loading && day < now)
            // The jump to today appears only when another day is selected.
            if (day != now) {
                PoolButton("Сегодня", {
                    onDay(now)
                }, PoolButtonVariant.Ghost, compact = true, enabled = !loading)
            }
        }
        // An empty day gets a sentence that starts with the day word capitalised, such as "Вчера".
        if (recognized.items.isEmpty()) {
            val word = recognizedDayWord(day, now)
            Text(
                "${word.replaceFirstChar { it.uppercase() }} из выписки ничего не опознано",
                color = Neutral700,
                fontSize = 13.5.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 8.dp),
            )
            // The last day with recognized rows is offered only when the server sent a valid date;
            // the button loads it through onDay.
            recognized.prev?.takeIf { isDate(it) }?.let { prev ->
                Spacer(Modifier.height(8.dp))
                PoolButton(
                    "Последний день с опознанным: ${recognizedDayWord(prev, now)}",
                    { onDay(prev) }, PoolButtonVariant.Ghost, compact = true, enabled = !loading,
                )
            }
        } else {
            // One RecognizedRow per item, in the server's order.
            recognized.items.forEach { RecognizedRow(it) }
        }
    }
}

@Composable
private fun RecognizedRow(item: MoneyRecognizedItem) {
    // More than one child means a split payment, which changes what each child's line shows.
    val split = item.kids.size > 1

    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(item.time, modifier = Modifier.width(46.dp), color = Neutral700, fontSize = 13.5.sp, lineHeight = 19.sp)
            // All children are joined with commas in the header, each as name and account number.
            Text(
                item.kids.joinToString(", ") { listOfNotNull(kidFullName(it.name, it.middleName), kidNoText(it.accountNo)).joinToString(" · ") },
                modifier = Modifier.weight(1f),
                color = Ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
            )
            Spacer(Modifier.width(8.dp))
            // The transfer amount is rounded to whole rubles for display.
            Text(money(item.amount.roundToInt().toLong()), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
        }
        // разбивка по детям: при нескольких детях — имя и сумма · от кого передано · (при одном ребёнке) родитель
        item.kids.forEach { k ->
            val part = listOfNotNull(
                if (split) "${k.name} — ${money(k.amount.roundToInt().toLong())}" else null,
                k.from?.let { "передано от $it" },
                if (!split) k.parentName?.let { "родитель: $it" } else null,
            ).joinToString(" · ")
            // A child with nothing to add produces no line.
            if (part.isNotBlank()) {
                Text(part, modifier = Modifier.padding(top = 3.dp), color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // Each month line is coloured by tone: "over" magenta, "wait" cyan, anything else ink.
            k.months.forEach { mo ->
                val color = when (mo.tone) {
                    "over" -> Magenta700
                    "wait" -> Cyan700
                    else -> Ink
                }
                Text(mo.words, modifier = Modifier.padding(top = 3.dp), color = color, fontSize = 13.5.sp, lineHeight = 18.sp)
            }
        }
        // сумма в оплатах отличается от суммы перевода
        if (abs(item.booked - item.amount) >= 0.01) {
            // Shown when the amount booked into payments differs from the transfer by a kopeck or
            // more. Example: transfer 3000 with 2000 booked shows "2 000 из 3 000" in money
            // format.
            Text(
                "В оплатах сейчас ${money(item.booked.roundToInt().toLong())} из ${money(item.amount.roundToInt().toLong())}",
                modifier = Modifier.padding(top = 3.dp),
                color = Cyan700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        // назначение платежа
        Text("«${item.purpose}»", modifier = Modifier.padding(top = 4.dp), color = Neutral700, fontSize = 12.5.sp,
            lineHeight = 16.sp)
        // The basis line joins "опознан" plus basisWords with viaWords, skipping whichever is
        // missing or blank.
        val basis = listOfNotNull(
            item.basisWords?.let { "опознан $it" },
            item.viaWords.takeIf { it.isNotBlank() },
        ).joinToString(", ")
        // The statement day wins over the file name: the file appears only when there is no valid
        // statement day.
        val statement = listOfNotNull(
            item.paidOn?.takeIf { isDate(it) }?.let { "перевод от ${formatDate(it)}" },
            item.statementDay?.takeIf { isDate(it) }?.let { "выписка за ${formatDate(it)}" }
                ?: item.file?.let { "файл «$it»" },
            item.operationNo?.let { "оп. № $it" },
        ).joinToString(" · ")
        // Empty lines are dropped, so an item with no basis and no statement data shows only its
        // purpose.
        listOf(basis, statement).filter { it.isNotBlank() }.forEach { line ->
            Text(line, modifier = Modifier.padding(top = 2.dp), color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp)
        }
    }
}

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
    // The amount text is read from the shared state here; PayMethodDialog parses the same text
    // into amount.
    val amountText = readAmountText(amountState)
    // The hint explains how the expected price was built; see expectedHint.
    val hint = expectedHint(row.expected, current)
    KidNameText(
        row.fullName,
        row.accountNo,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        hint,
        color = Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
    )
    // Typing also marks the amount as touched. The value stays text, so spaces and a comma are
    // accepted and parsed by the caller.
    PoolField(
        value = amountText,
        onValueChange = {
            writeAmountText(amountState, it)
            setAmountTouched(amountTouchedState, touched = true)
        },
        label = "Получено, ₽",
        keyboardType = KeyboardType.Number,
        error = when {
            // Blank text shows no error, only disabled buttons.
            amountText.isBlank() -> null
            // Text that does not parse to a positive number gets the error; a parsed value above
            // the upper bound only disables the buttons below.
            amount == null || amount <= 0 -> "Сумма — числом рублей"
            else -> null
        },
    )

    // quantum here is PayMethodDialog's want. Differences are described only when both the amount
    // and the expected sum are positive.
    val carry = amount != null && amount > 0 && quantum > 0
    // Example with 3000 expected: 2500 typed gives a difference of 500 and "меньше на 500"; 3500
    // typed gives −500 and "больше на 500"; 3000 gives the closing sentence.
    val describe = when {
        !carry -> null
        difference > 0 -> "Меньше квитанции на ${money(difference.roundToInt().toLong())}."
        difference < 0 ->
            "Больше квитанции на ${money(((-difference).roundToInt()).toLong())} — куда их деть?"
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
        // Underpayment: the choice decides whether the receipt is reduced to the received sum or
        // the gap becomes debt.
        Text(
            "Сумма не совпадает с квитанцией — поставить в квитанции эту же сумму?",
            color = Ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        // "Yes" is preselected because carryOverState starts as true.
        PoolRadio(
            selected = readCarryOver(carryOverState),
            onClick = { setCarryOver(carryOverState, carry = true) },
            title = "Да, поставить",
            hint = "неполный месяц — месяц закроется",
        )
        // "No" leaves the receipt as it is; the hint names the gap that is carried into the next
        // receipt.
        PoolRadio(
            selected = !readCarryOver(carryOverState),
            onClick = { setCarryOver(carryOverState, carry = false) },
            title = "Нет",
            hint = "${money(difference.roundToInt().toLong())} уйдут в долг и войдут в следующую квитанцию",
        )
    } else if (difference < 0 && unpaidMonths.isNotEmpty()) {
        // Рано вперёд — прежде долг.
        val titles = unpaidMonths.joinToString(", ") { monthTitle(it) }
        // An overpay with older unpaid months shows advice instead of choices, and the plan sends
        // no overpay mode in this case. Several months are called "те месяцы", while a single one
        // is named.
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
        // The options are shown while the overpay case is still loading or failed (null) and once
        // it is ready; a loaded case that is not ready hides them.
        if (oc == null || oc.ready) {
            // The debt option exists only when the case lists months still owing; its hint names
            // each month and what it owes.
            if (debtMonths.isNotEmpty()) {
                PoolRadio(
                    selected = mode == "debt",
                    onClick = { setSelectedMode(selectedModeState, "debt") },
                    title = "В счёт долга прошлых месяцев",
                    hint = debtMonths.joinToString(", ") {
                        "${monthTitle(it.period.take(7) + "-01")} — ${money(it.owed.roundToInt().toLong())}"
                    },
                )
            }
            // Sending the surplus ahead puts all of it on the balance through followUp.
            PoolRadio(
                selected = mode == "balance",
                onClick = { setSelectedMode(selectedModeState, "balance") },
                title = "Вперёд — в счёт следующих месяцев",
                hint = "оплатили заранее",
            )
            // Receipt mode makes followUp set this month's receipt to the full paid sum as an
            // agreed price.
            PoolRadio(
                selected = mode == "receipt",
                onClick = { setSelectedMode(selectedModeState, "receipt") },
                title = "Цена месяца другая, договорились",
                hint = "квитанция за ${monthTitle(month)} на эту сумму",
            )
        }
    }

    Spacer(Modifier.height(12.dp))
    // The payment buttons need an amount above zero and no greater than one million.
    val amountOk = amount != null && amount > 0 && amount <= 1_000_000
    // The plan is rebuilt on every composition from the current choices. fixReceipt is set only
    // for an underpay answered "yes". over carries the mode only for an overpay with no unpaid
    // months and a usable case; otherwise it is null.
    val plan = PayPlan(
        amount = amount,
        fixReceipt = difference > 0 && readCarryOver(carryOverState),
        over = when {
            // An overpay mode counts only under the same conditions that showed its radio buttons.
            difference < 0 && unpaidMonths.isEmpty() -> {
                val oc = readOverpayCase(overpayState)
                if (oc == null || oc.ready) mode else null
            }
            else -> null
        },
        before = (readOverpayCase(overpayState)?.paid ?: 0.0) +
            (covered?.takeIf { c -> c.by == "credit" }?.amount ?: 0.0),
    )
    // before adds what the overpay case says was already paid to any credit cover, and followUp
    // adds it to the new total when fixing the receipt. Example: 1000 paid before, 500 credit and
    // 1500 now give a receipt of 3000.
    PoolButton(
        text = "Наличные",
        onClick = { onPay("cash", plan) },
        enabled = amountOk,
        fullWidth = true,
    )
    Spacer(Modifier.height(8.dp))
    // Only cash and QR can be chosen here, while payMethodName also names other codes found on
    // existing marks.
    PoolButton(
        text = "Чек по QR",
        variant = PoolButtonVariant.Secondary,
        onClick = { onPay("qr", plan) },
        enabled = amountOk,
        fullWidth = true,
    )
}

/** Диалог снятия всех отметок об оплате за выбранный месяц. [paidIn] — число отметок за месяц. */
@Composable
private fun ClearMonthDialog(
    months: List<String>,
    preset: String,
    paidIn: (String) -> Int,
    onClear: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Если preset нет в списке, берём последний месяц.
    var month by remember { mutableStateOf(if (preset in months) preset else months.lastOrNull() ?: preset) }
    // The count is recomputed for each picked month, and "Снять" stays disabled when it is zero.
    val count = paidIn(month)
    PoolDialog(
        "Снять оплаты за месяц",
        onClose,
        {
            PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
            // Clearing sends the month string as picked from the list, and the result comes back
            // as a toast through act.
            PoolButton("Снять", { onClear(month) }, destructive = true, enabled = count > 0)
        },
    ) {
        Text(
            "Уйдут отметки вместе с платежами и абонементами за этот месяц. Клиентам ничего не отправляется, а строки выписки откроются заново: тот же файл можно загрузить ещё раз.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The month strip scrolls sideways and is limited to the months the board returned.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            for (m in months) {
                // The picked month is drawn bold and cyan; a tap on another month picks it.
                val selected = m == month
                Text(
                    shortMonth(m),
                    modifier = Modifier.clickable { month = m }.padding(horizontal = 8.dp, vertical = 8.dp),
                    color = if (selected) Cyan700 else Neutral700,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The line repeats the count so the admin sees how many marks will go.
        Text(
            if (count > 0) "${monthTitle(month)}: отметок $count — снимутся все."
            else "За ${monthTitle(month)} отметок нет.",
            color = if (count > 0) Magenta700 else Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
    }
}

@Composable
private fun GuessDialog(
    row: MoneyRow,
    month: String,
    guess: MoneyGuess,
    onYes: () -> Unit,
    onNo: () -> Unit,
    onClose: () -> Unit,
) {
    // The guess plan is used only when keptWithCell is true; otherwise the dialog shows the tapped
    // month and no reason.
    val plan = guess.plan?.takeIf { it.keptWithCell }
    PoolDialog(
        title = "Это оплата за ${row.label}?",
        onDismiss = onClose,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
        },
    ) {
        // The month comes from the plan's first seven characters plus "-01" when the plan month
        // has at least seven characters, else from the tapped cell.
        Text(
            text = listOfNotNull(
                money(guess.amount.toLong()),
                guess.paidOn?.let { "пришли " + formatDate(it) } ?: "дата не указана",
                "месяц: " + monthTitle(
                    value = plan?.month?.takeIf { it.length >= 7 }
                    ?.take(7)
                    ?.plus("-01")
                        ?: month,
                ),
            ).joinToString(" · "),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        // The server's reason is shown only when it is not blank.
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
        // "Yes" goes to acceptGuess, which assigns the payment to this row and month.
        PoolButton(
            text = "Да, отметить оплату",
            onClick = onYes,
            fullWidth = true,
        )
        Spacer(Modifier.height(8.dp))
        // "No" goes to rejectGuess, which detaches the payment rather than deleting it.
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
    // With no expected data or no positive price, a single sentence says the plan price will be
    // used.
    if (expected == null || expected.price <= 0) {
        return "Цену бассейн не посчитал — встанет цена тарифа."
    }
    // For any month other than the current one, only the generic sentence is shown.
    if (!current) return "Абонемент встанет на этот месяц, цена — из тарифа."
    val parts = mutableListOf<String>()
    parts += "К оплате " + money(expected.price.toLong())
    // familyIndex starts at 0 for the first child, so 1 means "второй". Past the fifth it becomes
    // "следующий", and the first familyBefore entry is inserted as it is.
    if (expected.familyIndex >= 1) {
        val order = listOf("первый", "второй", "третий", "четвёртый", "пятый")
        val name = order.getOrElse(expected.familyIndex) { "следующий" }
        val base = expected.familyBefore.firstOrNull()
        parts += name + " ребёнок в семье" +
            (base?.let { " (полную платит " + it + ")" } ?: "")
    }
    // The lesson count appears only for a partial month, 1..total−1. Example: total 8 and 5 left
    // give "5 из 8"; 8 or 0 left shows nothing.
    if (expected.lessonsLeft in 1..expected.lessonsTotal - 1) {
        parts += "с дня записи: " + expected.lessonsLeft + " из " +
            expected.lessonsTotal + " тренировок"
    }
    // The discount is split in two: skipCredit is the smaller of discountChange and discount, not
    // below 0, and the rest is the certificate deduction. Example: discount 600 and change 200
    // give 200 and 400; a change of 900 gives 600 and 0.
    val skipCredit = minOf(expected.discountChange, expected.discount).toLong().coerceAtLeast(0L)
    val deduction = expected.discount.toLong() - skipCredit
    if (deduction > 0) {
        parts += "перерасчёт по справке −" + money(deduction)
    }
    if (skipCredit > 0) {
        parts += "сдача с мероприятия −" + money(skipCredit)
    }
    // A receipt fixed by hand is mentioned so the admin knows the price was not computed.
    if (expected.fixed) parts += "сумма квитанции поставлена вручную"
    // The full price is added only when it is positive and differs from the price due.
    if (expected.first > 0 && expected.first != expected.price) {
        parts += "полная цена " + money(expected.first.toLong())
    }
    // Parts are joined in a fixed order: price, family, lessons, deduction, credit, manual and
    // full price.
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
    // Query and choice are remembered for as long as the dialog stays in composition, so reopening
    // starts empty.
    val query = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf<MoneyRow?>(null) }
    // The list is filtered with the same matcher as the grid search on every composition, in the
    // order of rows.
    val sorted = rows.filter { it.found(query.value) }
    // Normalized athlete name used to find all rows of the same child
    val family = remember { { row: MoneyRow -> row.athleteName.trim().replace(Regex("\\s+"), " ").foldYo() } }
    // Namesakes are looked up in all rows, not only the filtered ones, and include the chosen row
    // itself.
    val siblings = picking.value?.let { chosen ->
        rows.filter { family(it) == family(chosen) }
    } ?: emptyList()
    // Buttons and content are split into helpers that share the query and picking state holders.
    PoolDialog(
        title = title,
        onDismiss = onClose,
        actions = { ChildPickerActions(onClose, action, onPick, picking) },
    ) { ChildPickerContent(note, siblings, query, sorted, picking, guessId, this) }
}

/**
 * Состояние экрана денег.
 */
data class MoneyState(
    val loading: Boolean = true,
    /** Кто сейчас в неоплатниках по цифрам отчёта (null — список не ограничивается). */
    val unpaidNow: Set<String>? = null,
    val error: String? = null,
    val message: String? = null,
    val months: List<String> = emptyList(),
    val rows: List<MoneyRow> = emptyList(),
    val before: MoneyBefore? = null,
    val unmatched: List<MoneyUnmatched> = emptyList(),
    val plan: PlanItem? = null,
    val from: String? = null,
    val query: String = "",
    /** Сверху — кто не оплатил. */
    val debtFirst: Boolean = true,
    val busy: Boolean = false,
    val overlap: MoneyOverlap? = null,
    val assignAsk: MoneyAssignAsk? = null,
    val statement: MoneyStatement? = null,
    val statementName: String? = null,
    val statementLoading: Boolean = false,
    val recognized: MoneyRecognized? = null,
    val recognizedDay: String? = null,
    val recognizedOpen: Boolean = false,
    val recognizedLoading: Boolean = false,
) {
    /** Текущий месяц: первое число в формате даты [today]. */
    val thisMonth: String get() = today().take(8) + "01"

    /** Строки с учётом строки поиска; при [debtFirst] неоплатившие идут первыми. */
    val shown: List<MoneyRow>
        get() {
            // A blank query skips filtering; found receives the raw query and trims it again
            // itself.
            val q = query.trim().foldYo()
            val filtered = if (q.isEmpty()) rows else rows.filter { row -> row.found(query) }
            val month = thisMonth
            // sortedBy is stable, so rows keep the server order inside the unpaid and paid groups.
            // Key 0 (no mark this month) comes first.
            return if (debtFirst) {
                filtered.sortedBy { row -> if (row.paid[month] != null) 1 else 0 }
            } else {
                // The descending sort puts paid rows first, again keeping server order within each
                // group.
                filtered.sortedByDescending { row -> if (row.paid[month] != null) 1 else 0 }
            }
        }

    /** Кто не оплатил в текущем месяце — по составу и цифрам отчёта (пересчитывается при каждом выводе). */
    val unpaid: List<MoneyRow>
        get() = rows.filter { row ->
            row.paid[thisMonth] == null && (unpaidNow?.contains(row.athleteId) ?: true)
        }
}

/** Раздел «Деньги»: матрица оплат, неопознанные платежи, лента «Распознано» и выписка. */
class MoneyViewModel(private val api: ApiService) : ViewModel() {

    /**
     * One state flow holds the whole screen. Every change goes through update, so concurrent
     * coroutines do not overwrite each other's fields.
     */
    private val _state = MutableStateFlow(MoneyState())
    val state: StateFlow<MoneyState> = _state.asStateFlow()

    /**
     * Loads the board for the current from and recognized day. It is called after every successful
     * write, so the grid always reflects the server.
     */
    private fun load() {
        // from and the day are captured before launching so the answer can be checked against
        // state when it arrives.
        val from = _state.value.from
        val recognizedDay = _state.value.recognizedDay
        // Only loading is set; old rows stay visible, which keeps the grid on screen during
        // reloads.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // If from changed meanwhile, a success or a failure is dropped, because a newer load
            // is running. The feed is replaced only when the day is still the requested one, while
            // months, rows, unmatched, plan and before are always replaced. A null unpaidNow
            // leaves unpaid based on marks alone.
            runCatching { api.moneyBoard(from, recognizedDay) }.fold(
                onSuccess = { board ->
                    // Ушли на другой from — этот ответ устарел.
                    if (_state.value.from != from) return@fold
                    _state.update { current ->
                        current.copy(
                            loading = false, error = null,
                            months = board.matrix.months, unpaidNow = board.matrix.unpaidNow?.toSet(),
                            rows = board.matrix.items, unmatched = board.unmatched,
                            plan = board.plan, before = board.matrix.before,
                            // Ответ на УЖЕ сменённый день не надеваем на текущую ленту.
                            recognized = if (current.recognizedDay != recognizedDay) current.recognized
                                         else board.recognized,
                        )
                    }
                },
                onFailure = { e ->
                    if (_state.value.from != from) return@fold
                    _state.update { it.copy(loading = false, error = e.userMessage()) }
                },
            )
        }
    }

    /**
     * Clears the previous statement result before reloading, so a stale parse is not shown beside
     * fresh data.
     */
    fun refresh() {
        // Сбрасываем прошлый разбор выписки.
        _state.update { it.copy(statement = null, statementName = null) }
        // load keeps the current from, so a refresh stays on the early months if they were shown.
        load()
    }

    /** Открыть раздел. */
    fun opened() {
        // Лента «Распознано» снова с сегодняшнего дня и свёрнута.
        _state.update { it.copy(recognizedDay = null, recognizedOpen = false) }
        // The feed day is reset before refresh, so the board is requested for today with the feed
        // collapsed.
        refresh()
    }

    // ── Лента «Распознано» ────────────────────────────────────────────────
    fun toggleRecognized() {
        // Only toggles visibility; the day's data is already in state from the board.
        _state.update { it.copy(recognizedOpen = !it.recognizedOpen) }
    }

    /** Перейти к дню ленты «Распознано». В будущее не пускаем. */
    fun recognizedGo(day: String) {
        // The server's today is used when valid, else the device date, the same rule
        // RecognizedBlock uses.
        val todayDay = _state.value.recognized?.today?.takeIf { isDate(it) } ?: today()
        // A value that is not a date is ignored without a message.
        if (!isDate(day)) return
        // A future day is refused with a toast and nothing is loaded.
        if (day > todayDay) { tell("Это день впереди — из выписки в нём ещё ничего не опознано"); return }
        // Сегодняшний день храним как null.
        val next = if (day == todayDay) null else day
        // Today is stored as null, the same value opened sets and load sends, so the board and
        // this request agree on today.
        _state.update { it.copy(recognizedDay = next, recognizedLoading = true) }
        viewModelScope.launch {
            // If the day changed while waiting, both success and failure are dropped, and
            // recognizedLoading is left for the newer request to clear.
            runCatching { api.recognizedFromStatement(day) }.fold(
                onSuccess = { recognized ->
                    // За это время день могли сменить раньше, чем пришёл ответ.
                    if (_state.value.recognizedDay != next) return@fold
                    _state.update { it.copy(recognized = recognized, recognizedLoading = false) }
                },
                onFailure = { e ->
                    if (_state.value.recognizedDay != next) return@fold
                    _state.update { it.copy(message = e.userMessage(), recognizedLoading = false) }
                },
            )
        }
    }

    fun onQuery(value: String) { _state.update { it.copy(query = value) } }

    fun onSort(debtFirst: Boolean) { _state.update { it.copy(debtFirst = debtFirst) } }

    /** Показать более ранние месяцы: грузим с первого из них. */
    fun showEarly() {
        // Nothing happens without before.first. Setting from before calling load lets load drop
        // any answer still coming for the old from.
        val edge = _state.value.before?.first ?: return
        _state.update { it.copy(from = edge) }
        load()
    }

    /** Скрыть ранние месяцы: снова грузим без начальной даты. */
    fun hideEarly() {
        // Clearing from before load drops any answer still coming for the earlier from.
        _state.update { it.copy(from = null) }
        load()
    }

    fun clearMessage() { _state.update { it.copy(message = null) } }

    /**
     * Shows a message through the same toast as action results.
     */
    fun tell(text: String) { _state.update { it.copy(message = text) } }

    /**
     * Shared runner for simple writes. It is ignored while busy, sets busy, runs the work and
     * shows the returned text. Success reloads the board; failure shows the error text and does
     * not reload.
     */
    private fun act(work: suspend () -> String) {
        // A second tap while a write is running is dropped rather than queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { work() }.fold(
                onSuccess  = { text -> _state.update { it.copy(busy = false, message = text) }; load() },
                onFailure  = { e -> _state.update { it.copy(busy = false, message = e.userMessage()) } },
            )
        }
    }

    // ── Отметки оплаты ──────────────────────────────────────────
    fun mark(row: MoneyRow, month: String, method: String, plan: PayPlan = PayPlan()) =
        mark(row, month, method, false, null, plan)

    /**
     * Does the actual mark call. confirm and reason are set only when repeating after an overlap
     * question.
     */
    private fun mark(
        row: MoneyRow, month: String, method: String, confirm: Boolean, reason: String?,
        plan: PayPlan,
    ) {
        // Same busy guard as act: a mark while another write runs is dropped.
        if (_state.value.busy) return
        // Any earlier overlap question is cleared, since this call may produce a new one.
        _state.update { it.copy(busy = true, overlap = null) }
        viewModelScope.launch {
            // plan.amount is the sum typed in the dialog, null when it did not parse.
            runCatching { api.markPaid(row.athleteId, month, method, confirm, reason, plan.amount) }.fold(
                onSuccess = { paid ->
                    // Оплата уже записана: если дальнейшие шаги упали, сообщение должно это сказать.
                    val note = runCatching { followUp(row, month, plan, paid.total) }
                        .fold(
                            onSuccess = { it },
                            onFailure = { "Оплата записана, а дальше не вышло: ${it.userMessage()}" },
                        )
                    _state.update { state ->
                        state.copy(
                            busy = false,
                            message = "${row.fullName}: ${money(paid.total.toLong())} за " +
                                "${monthTitle(month)}${note?.let { ". $it" } ?: ""}",
                        )
                    }
                    load()
                },
                onFailure = { e ->
                    // Пересечение — не ошибка, а вопрос: нужна повторная отметка с подтверждением.
                    e.overlapAsk()?.let { ask ->
                        _state.update {
                            // The overlap question is stored with row, month, method and plan, so
                            // confirmOverlap can repeat exactly the same call.
                            it.copy(busy = false, overlap = MoneyOverlap(ask, row, month, method, plan))
                        }
                        // The overlap question replaces the error text; nothing is shown in the
                        // toast.
                        return@fold
                    }
                    val text = e.userMessage()
                    _state.update { it.copy(busy = false, message = text) }
                },
            )
        }
    }

    /** Касса решилась провести поверх пересечения — отметка повторяется с подтверждением. */
    fun confirmOverlap(reason: String) {
        // Without a stored question there is nothing to confirm.
        val pending = _state.value.overlap ?: return
        _state.update { it.copy(overlap = null) }
        // A blank reason is sent as null.
        mark(
            pending.row, pending.month, pending.method,
            confirm = true, reason = reason.trim().ifBlank { null }, plan = pending.plan,
        )
    }

    fun cancelOverlap() {
        _state.update { it.copy(overlap = null) }
    }

    /** Переплата спортсмена за месяц или null, если запрос не удался. */
    suspend fun overpayCaseOrNull(athleteId: String, month: String): MoneyOverpayCase? =
        runCatching { api.overpayCase(athleteId, month.take(7)) }.getOrNull()

    /**
     * Что делать после записи оплаты: закрыть месяц суммой в квитанции или разложить лишнее
     * по долгам и вперёд. Возвращает дополнение к сообщению или null.
     */
    private suspend fun followUp(
        row: MoneyRow, month: String, plan: PayPlan, total: Double,
    ): String? {
        // period is the first seven characters of month, the form the receipt and overpay calls
        // use.
        val period = month.take(7)

        // Месяц закрывается суммой в квитанции.
        val singleMonth = plan.fixReceipt || plan.over == "receipt"
        // The receipt is fixed for an underpay answered "yes" and for an overpay with receipt
        // mode; both close the month at the paid sum.
        if (singleMonth) {
            // The receipt amount is the earlier payments plus this one, rounded to whole rubles.
            // Example: before 500 and total 2000.4 give 2500. The reason sent is "agreement" for
            // receipt mode and "partial_month" otherwise.
            val amount = (plan.before + total).roundToInt()
            api.setReceiptAmount(row.athleteId, period, amount,
                if (plan.over == "receipt") "agreement" else "partial_month")
            return "в квитанции за ${monthTitle(month)} ${money(amount.toLong())} — месяц закрыт"
        }

        // Дальше — только если лишнее раскладываем по долгам или вперёд.
        if (plan.over != "debt" && plan.over != "balance") return null

        // The overpay case is fetched again after the mark, so its figures include this payment.
        val open = api.overpayCase(row.athleteId, period)
        // left is the case's own left when positive, else over minus decided. Example: over 800
        // and decided 300 give 500.
        var left = if (open.left > 0) open.left else open.over - open.decided
        left = (left * 100).roundToInt() / 100.0                      // до копеек
        // Less than a kopeck left means nothing to distribute and no extra message.
        if (left < 0.01) return null

        val decisions = mutableListOf<MoneyOverpayDecision>()
        // Сперва гасим долги, от старых к новым.
        if (plan.over == "debt") {
            // Only debts of at least a kopeck are paid, oldest period first, since ISO periods
            // sort as strings.
            val debts = open.debtMonths.filter { it.owed >= 0.01 }.sortedBy { it.period }
            for (debt in debts) {
                // Each debt gets the smaller of what is left and what it owes. Example: 1500 left
                // with debts of 1000 and 800 gives 1000 to the first, 500 to the second and
                // nothing ahead.
                val pay = (min(left, debt.owed) * 100).roundToInt() / 100.0
                // Stops once the remainder falls below a kopeck.
                if (pay < 0.01) break
                // The target period is the debt's first seven characters, the same form as period.
                decisions += MoneyOverpayDecision(row.athleteId, period, "debt", pay, debt.period.take(7))
                left = ((left - pay) * 100).roundToInt() / 100.0
            }
        }
        // Остаток — вперёд.
        if (left >= 0.01) {
            // Whatever remains goes to the balance; with balance mode this is the whole remainder.
            decisions += MoneyOverpayDecision(row.athleteId, period, "balance", left)
        }

        // Decisions are sent one by one in order. A failure stops the rest and reaches mark, which
        // reports that the payment was recorded but the follow-up failed.
        for (d in decisions) api.overpayDecide(d)
        // The non-null assertion relies on every debt decision being built with a target period in
        // the loop above.
        return "лишнее: " + decisions.joinToString(", ") {
            if (it.kind == "debt") "${money(it.amount.roundToInt().toLong())} в долг " +
                "за ${monthTitle(it.targetPeriod!! + "-01")}"
            else "${money(it.amount.roundToInt().toLong())} вперёд"
        }
    }

    // Снять отметку оплаты: одного спортсмена или весь месяц.
    fun unmark(row: MoneyRow, month: String) = act {
        // The removed amount in the message comes from the server's answer, not from the loaded
        // row.
        val done = api.unmarkPaid(row.athleteId, month)
        "${row.fullName}: оплата за ${monthTitle(month)} снята (${money(done.amount.toLong())})"
    }
    fun unmarkMonth(month: String) = act {
        // Clears every mark for the month on the server, not only the loaded rows.
        val done = api.unmarkMonth(month)
        // A zero count gives "Снимать было нечего" instead of a number.
        if (done.removed > 0) "Снято отметок: ${done.removed} на ${money(done.amount.toLong())}"
        else "Снимать было нечего"
    }

    // ── Неопознанные платежи ────────────────────────────────────
    // Принять догадку: тот же путь, что и ручная привязка платежа.
    fun acceptGuess(row: MoneyRow, month: String, guess: MoneyGuess) =
        assignTo(
            MoneyAssignAsk(
                ask = NoAsk, paymentId = guess.id, row = row, month = month,
                confirmed = emptySet(),
                amount = paymentWords(guess.amount.takeIf { it > 0 }?.let { money(it.toLong()) }, guess.paidOn),
                line = guess.details,
                done = "${row.fullName}: оплата отмечена",
            ),
        )

    // «Не он» — платёж возвращается в неопознанные.
    fun rejectGuess(guess: MoneyGuess) = act {
        // Detaching returns the payment to the unmatched list, which the reload after act shows.
        api.detachUnmatched(guess.id)
        "Платёж вернулся в неопознанные"
    }

    /**
     * A manual assignment sends a null month, while acceptGuess sends the tapped month. Keeping
     * the payment in the job lets the payer_not_family answer reopen the picker.
     */
    fun assign(payment: MoneyUnmatched, row: MoneyRow) =
        assignTo(
            MoneyAssignAsk(
                ask = NoAsk, paymentId = payment.id, row = row, month = null, confirmed = emptySet(),
                amount = paymentWords(money(payment.amount), payment.paidOn),
                line = payment.details,
                done = "${row.fullName}: платёж записан",
                payment = payment,
            ),
        )

    /**
     * Shared path for accepting guesses and manual assignments, with a confirmation loop driven by
     * the server.
     */
    private fun assignTo(job: MoneyAssignAsk) {
        // Ignored while another write is running, like act and mark.
        if (_state.value.busy) return
        // Clears the previous question, since this call may bring a new one.
        _state.update { it.copy(busy = true, assignAsk = null) }
        viewModelScope.launch {
            runCatching {
                // confirmed lists the confirmation codes already given for this job, so the server
                // can skip those questions.
                api.assignUnmatched(job.paymentId, job.row.athleteId, job.month, job.confirmed)
            }.fold(
                onSuccess = { done ->
                    // Если сервер что-то сказал — показываем его слова вместо стандартного «записано».
                    val said = done.message?.takeIf { it.isNotBlank() }?.let { job.row.fullName + ": " + it }
                    _state.update { it.copy(busy = false, message = said ?: job.done) }
                    load()
                },
                onFailure = { e ->
                    // Сервер просит подтверждения — переспрашиваем, если это подтверждение ещё
                    // не давали; иначе показываем ошибку.
                    val asked = e.assignAsk()
                        ?.takeIf { it.confirm !in job.confirmed }
                    if (asked != null) {
                        // A question whose code was already confirmed is treated as a plain error,
                        // so the same question cannot loop. A new question is stored with the job
                        // for confirmAssign to repeat.
                        _state.update { it.copy(busy = false,
                            assignAsk = job.copy(ask = asked)) }
                        return@fold
                    }
                    val text = e.userMessage()
                    _state.update { it.copy(busy = false, message = text) }
                },
            )
        }
    }

    fun confirmAssign() {
        val pending = _state.value.assignAsk ?: return
        _state.update { it.copy(assignAsk = null) }
        // Adds this question's code to confirmed and repeats. Example: the first call asks A;
        // after confirming, confirmed is {A}; a new question B opens another dialog, while asking
        // A again shows an error.
        assignTo(pending.copy(confirmed = pending.confirmed + pending.ask.confirm))
    }

    fun cancelAssign() {
        _state.update { it.copy(assignAsk = null) }
    }

    /** Касса поняла, что это не он — платёж обратно в неопознанные. */
    fun rejectAsked() {
        // Without a stored question there is nothing to reject.
        val pending = _state.value.assignAsk ?: return
        _state.update { it.copy(assignAsk = null) }
        // The question is closed first, then the payment is detached through act, which shows the
        // result and reloads.
        act {
            api.detachUnmatched(pending.paymentId)
            "Платёж вернулся в неопознанные"
        }
    }

    /**
     * The dismissal result is a fixed text; the reload after act removes the row from the list.
     */
    fun dismiss(payment: MoneyUnmatched) = act { api.dismissUnmatched(payment.id); "Убрано из списка" }

    // ── Напоминания ─────────────────────────────────────────────
    fun remind(rows: List<MoneyRow>) = act { remindPayments(rows) }

    // ── Цены ────────────────────────────────────────────────────
    fun savePrices(first: Int, next: Int) = act {
        // With no plan loaded, act fails with this message instead of calling the server.
        val plan = _state.value.plan ?: error("Тариф не найден")
        // Equal prices are sent as one value, different ones as two, first child then the rest.
        // Example: 3000 and 2500 give [3000, 2500]; 3000 and 3000 give [3000].
        val prices = if (first == next) listOf(first) else listOf(first, next)
        api.setPlanPrices(plan.id, prices)
        "Цены сохранены — они уже на сайте и в продаже абонемента"
    }

    // ── Выписка ─────────────────────────────────────────────────
    /**
     * Отправить выписку на разбор. Имя файла держим, пока идёт отправка и после неё;
     * при ошибке имя сбрасывается.
     */
    fun sendStatement(file: PickedFile) {
        // The old result is cleared and the file name shown at once, so the block displays
        // progress for this file.
        _state.update { it.copy(statement = null, statementName = file.name, statementLoading = true) }
        viewModelScope.launch {
            // Success stores the parse and reloads the board so new marks and question cells
            // appear.
            runCatching { api.uploadStatement(file) }.fold(
                onSuccess = { statement ->
                    _state.update { it.copy(statement = statement, statementLoading = false) }
                    load()   // после разбора перегружаем матрицу
                },
                onFailure = { e ->
                    _state.update {
                        // Failure clears the name and the loading flag and shows the error as a
                        // toast; the previous result was already cleared.
                        it.copy(
                            message = e.userMessage(),
                            statementName = null,
                            statementLoading = false,
                        )
                    }
                },
            )
        }
    }

    /** Sends payment reminders in chunks of 200 athletes and reports how many were sent. */
    private suspend fun remindPayments(rows: List<MoneyRow>): String {
        // Example: 450 unpaid rows make three requests of 200, 200 and 50 ids, and their sent
        // counts are summed. A failing later batch ends act with an error after the earlier
        // batches were already sent.
        var sent = 0
        for (chunk in rows.map { it.athleteId }.chunked(200))
            sent += api.remind(RemindRequest("payment", chunk)).sent
        return "Напомнили: $sent"
    }
}

@Suppress("FunctionName")
@Composable
private fun PricesBlock(
    plan: PlanItem,
    enabled: Boolean,
    onSave: (Int, Int) -> Unit,
) {
    // The price list is rebuilt only when plan changes. Family prices win; otherwise the plan
    // price parsed from text is used, and text that does not parse gives an empty list.
    val list =
        remember(plan) {
            buildList {
                val familyPrices = plan.familyPrices
                // Without family prices the single plan price is used
                val prices = familyPrices ?: listOfNotNull(plan.price.toDoubleOrNull())
                prices.forEach {
                    // toInt drops any fraction, so 2500.9 becomes 2500.
                    add(it.toInt())
                }
            }
        }
    // The first field starts from the first price, or 0 when the list is empty; both fields reset
    // when plan changes.
    var firstPriceText by remember(plan) { mutableStateOf((list.firstOrNull() ?: 0).toString()) }
    // The second field starts from the last price, so a single price fills both fields with the
    // same number.
    var secondPriceText by remember(plan) { mutableStateOf((list.lastOrNull() ?: 0).toString()) }
    // The fields keep digits only. An empty field, or one too long for an Int, parses to null and
    // disables saving.
    val firstPrice = firstPriceText.toIntOrNull()
    val secondPrice = secondPriceText.toIntOrNull()
    SectionKicker("Стоимость абонемента")
    Text(
        "${plan.name} · до ${plan.weeklyVisits} тренировок в неделю",
        color = Neutral700,
        fontSize = 13.5.sp,
        lineHeight = 18.sp,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = firstPriceText,
        onValueChange = { firstPriceText = it.filter(Char::isDigit) },
        label = "За первого ребёнка",
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
    )
    Spacer(Modifier.height(10.dp))
    PoolField(
        value = secondPriceText,
        onValueChange = { secondPriceText = it.filter(Char::isDigit) },
        label = "За второго и следующих",
        modifier = Modifier.fillMaxWidth(),
        keyboardType = KeyboardType.Number,
        hint = "Скидка считается по детям семьи, у которых абонемент действует сейчас.",
    )
    Spacer(Modifier.height(12.dp))
    // Saves only when both prices parse; equal values are stored as a single price by savePrices.
    PoolButton(
        text = "Сохранить цены",
        onClick = { if (firstPrice != null && secondPrice != null) onSave(firstPrice, secondPrice) },
        variant = PoolButtonVariant.Secondary,
        enabled = enabled && firstPrice != null && secondPrice != null,
    )
}

/**
 * Как оплатили месяц [month] за [row]: сколько получено, разбор разницы с квитанцией и способ
 * оплаты. Разбор переплаты подгружается через [loadOverpay].
 */
@Composable
private fun PayMethodDialog(
    row: MoneyRow,
    month: String,
    loadOverpay: suspend () -> MoneyOverpayCase?,
    onPick: (String, PayPlan) -> Unit,
    onDismiss: () -> Unit,
) {
    // Текущий месяц узнаём по первому числу сегодняшнего месяца.
    val current = month == today().take(8) + "01"
    // Квитанция месяца; пока её нет, для текущего месяца — ожидаемая цена.
    val quantum = row.billed[month]?.takeIf { it > 0 } ?: if (current) row.expected?.price ?: 0.0 else 0.0
    // want is the month's bill when positive, else the expected price for the current month only,
    // else 0, minus any partial cover. Example: bill 3000 and partial cover 1000 give 2000; a past
    // month with no bill gives 0 and nothing prefilled.
    val covered = row.covered[month]
    // Частично покрытое переплатой или балансом из суммы к оплате вычитается.
    val want = kotlin.math.max(0.0, quantum - (covered?.takeIf { !it.full }?.amount ?: 0.0))
    // Keyed by athlete and month, so opening another cell starts fresh. It is prefilled with want
    // rounded to whole rubles, or empty when want is 0.
    val amountState = remember(row.athleteId, month) {
        mutableStateOf(if (want > 0) want.roundToInt().toString() else "")
    }
    val amountTouchedState = remember(row.athleteId, month) { mutableStateOf(false) }
    // The underpay question defaults to closing the month at the received sum.
    val carryOverState = remember(row.athleteId, month) { mutableStateOf(true) }
    // An empty string means no overpay choice yet; mode below picks a default.
    val selectedModeState = remember(row.athleteId, month) { mutableStateOf("") }
    // The overpay case loads once per athlete and month. It stays null while loading and after a
    // failed request, and the content treats null like a ready case.
    val overpayState = produceState<MoneyOverpayCase?>(null, row.athleteId, month) { value = loadOverpay() }
    // Пробелы не считаются, запятая — десятичный знак: «2 200,5» — это 2200.5.
    val amount = readAmountText(amountState).replace(" ", "").replace(',', '.').toDoubleOrNull()
    // Недоплата до копеек; отрицательная — переплата.
    val difference = if (amount != null && want > 0) ((want - amount) * 100).roundToInt() / 100.0 else 0.0
    // Прошлые месяцы с квитанцией без оплаты, от старых к новым.
    val unpaidMonths = row.billed.keys.filter { m ->
        m < month && (row.billed[m] ?: 0.0) > 0 && row.paid[m] == null && row.covered[m]?.full != true
    }.sorted()
    // Debt months are taken from the loaded case, at least a kopeck owed, oldest first; empty
    // until the case loads.
    val debtMonths = readOverpayCase(overpayState)?.debtMonths
        ?.filter { it.owed >= 0.01 }?.sortedBy { it.period }.orEmpty()
    // Пока не выбрано, лишние идут в долг, если он есть, иначе вперёд.
    val mode = selectedModeState.value.ifEmpty { if (debtMonths.isNotEmpty()) "debt" else "balance" }
    // The only action is "Отмена"; the payment buttons live in the content, so a pick always
    // carries a plan.
    PoolDialog(
        title = "Оплата за ${monthTitle(month)}",
        onDismiss = onDismiss,
        actions = { PoolButton("Отмена", onDismiss, PoolButtonVariant.Secondary) },
    ) {
        // Example: with want 3000, "2 200,5" parses to 2200.5 and a difference of 799.5, an
        // underpay; 3500 gives −500, an overpay. unpaidMonths holds earlier months with a positive
        // bill, no mark and no full cover, in ascending order.
        PayMethodDialogContent(
            row, current, amountState, amountTouchedState, amount, want, difference, carryOverState,
            unpaidMonths, month, debtMonths, mode, selectedModeState, covered, onPick, overpayState,
        )
    }
}

/**
 * Thin accessors over the dialog's state holders; reading through them inside a composable still
 * subscribes to the state.
 */
private fun readAmountText(state: MutableState<String>): String = state.value

private fun writeAmountText(state: MutableState<String>, text: String) { state.value = text }

private fun setAmountTouched(state: MutableState<Boolean>, touched: Boolean) { state.value = touched }

private fun readCarryOver(state: MutableState<Boolean>): Boolean = state.value

private fun setCarryOver(state: MutableState<Boolean>, carry: Boolean) { state.value = carry }

private fun readOverpayCase(state: State<MoneyOverpayCase?>): MoneyOverpayCase? = state.value

private fun setSelectedMode(state: MutableState<String>, mode: String) { state.value = mode }

/** Кнопки выбора ребёнка: отмена и действие, доступное, когда ребёнок выбран. */
@Composable
private fun ChildPickerActions(
    onClose: () -> Unit,
    action: String,
    onPick: (MoneyRow) -> Unit,
    picking: MutableState<MoneyRow?>,
) {
    // Cancel closes without touching the payment.
    PoolButton("Отмена", onClose, PoolButtonVariant.Secondary)
    // The action is enabled only once a child is picked and passes that row to onPick.
    PoolButton(action, { picking.value?.let(onPick) }, enabled = picking.value != null)
}

/**
 * Поиск и список детей; выбранный подсвечен, [guessId] — догадка сервера. Если в ведомости
 * несколько детей с тем же именем ([siblings]), под списком предупреждение.
 */
@Composable
private fun ChildPickerContent(
    note: String,
    siblings: List<MoneyRow>,
    query: MutableState<String>,
    rows: List<MoneyRow>,
    picking: MutableState<MoneyRow?>,
    guessId: String?,
    scope: ColumnScope,
) = with(scope) {
    // The note above the search explains where the money will go.
    Text(note, color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(12.dp))
    // Each keystroke updates the shared query, and ChildPickerDialog filters again on the next
    // composition.
    PoolField(
        value = query.value,
        onValueChange = { query.value = it },
        placeholder = "фамилия или № ребёнка",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    // Длинный список прокручивается в своей высоте; поиск и кнопки остаются на месте.
    Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
        // An empty filtered list shows a message instead of rows.
        if (rows.isEmpty()) {
            Text(
                "Никого не нашлось", color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
        }
        for (row in rows) {
            // Selection is compared by athleteId, so it survives the list being filtered again.
            val selected = row.athleteId == picking.value?.athleteId
            // Tapping the picked row clears the choice; tapping another row picks it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clickable { picking.value = if (selected) null else row }
                    .background(if (selected) Cyan100 else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 9.dp),
            ) {
                KidNameText(
                    row.fullName, row.accountNo, fontSize = 15.sp, lineHeight = 20.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, color = Ink,
                )
                // Group, or "без группы", plus "похоже" on the row the server guessed.
                Text(
                    listOfNotNull(row.groupName ?: "без группы", "похоже".takeIf { row.athleteId == guessId })
                        .joinToString(" · "),
                    color = Neutral700, fontSize = 12.5.sp, lineHeight = 16.sp,
                )
            }
        }
    }
    // Тёзки в ведомости: выбранный и остальные, чтобы сверить с назначением платежа.
    val chosen = picking.value
    // The warning appears only when more than one row shares the chosen row's normalised name.
    if (chosen != null && siblings.size > 1) {
        // Other namesakes are listed without the chosen one, so the admin can compare labels.
        val others = siblings.filter { it.athleteId != chosen.athleteId }
        // "Другие" is used for two or more namesakes, "Другой" for exactly one.
        Text(
            "«${chosen.athleteName.trim()}» в ведомости не один. Выбран: ${chosen.label}. " +
                "${if (others.size > 1) "Другие" else "Другой"}: ${others.joinToString("; ") { it.label }}. " +
                "Сверьте отчество и номер с назначением платежа.",
            color = Magenta700, fontSize = 13.5.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

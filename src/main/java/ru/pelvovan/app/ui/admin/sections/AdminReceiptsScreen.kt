/*
 * Shows the admin's monthly list of receipts. Each child gets a row with the printed amount,
 * status tags and actions, and the list comes with disputed receipts, the schedule card and the
 * controls for mass sending and printing. AdminReceiptsScreen gets a ReceiptsViewModel, collects
 * its state and refreshes once on entry, then passes that state to ReceiptsBody. The body's
 * callbacks only fill local dialog slots, and the dialogs drawn after the body read those slots
 * and call the view model. Each dialog clears its own slot on confirm or dismiss, and a dispute
 * moves from the decision dialog into the agree or makeup slot before the matching view-model
 * call. The MoneyReceipt extensions at the top derive the amount, the paid sum, the before-start
 * flag and its label, and rows and dialogs share them so their wording and numbers agree.
 */
package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.formatDate
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.ui.admin.kidFullName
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
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.poolViewModel
import ru.pelvovan.app.ui.admin.AdminViewModel
import ru.pelvovan.app.ui.admin.DisputeAgreeDialog
import ru.pelvovan.app.ui.admin.DisputeMakeupDialog
import ru.pelvovan.app.ui.admin.KidNameText
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import ru.pelvovan.app.core.design.Cyan100
import ru.pelvovan.app.core.design.formatDayTime
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Magenta100
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.data.remote.MoneyReceiptsAuto
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.text.style.TextAlign
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.PoolField
import ru.pelvovan.app.core.design.SectionKicker
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.poolBlock
import androidx.compose.ui.text.input.KeyboardType
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.today

/**
 * Genitive month names indexed directly by month number. Index 0 is filler so that 1 maps to
 * January, and beforeStartWords drops any month that maps to no name.
 */
private val SINCE_MONTH = listOf(
    "", "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Печатаемая сумма чека: фактическая операция либо ожидаемый «к оплате». */
private fun MoneyReceipt.shownAmount(): Long = when {
    // Branches are tried in order. A receipt with an id shows its stored amount string, parsed and
    // truncated toward zero, so "1500.75" prints 1500 and a null or unparseable string prints 0.
    // Without an id, any payment wins, then a before-start child shows 0, and otherwise the
    // expected price is used, or 0 when it is absent.
    id != null -> (amount?.toDoubleOrNull() ?: 0.0).toLong()
    paid > 0 -> paid.toLong()
    // This is checked after paid, so a before-start child who already paid still shows the paid
    // sum rather than 0.
    isBeforeStart -> 0L
    else -> (expected?.price ?: 0.0).toLong()
}

/** «Внесено» как число. */
internal fun MoneyReceipt.paidSum(): Double = paid

/** Чек без операции, внесённый до начала занятий. */
internal val MoneyReceipt.isBeforeStart: Boolean get() = id == null && beforeStart

/**
 * Подпись «до начала занятий», дополненная датой или месяцем старта, если они известны.
 */
private fun MoneyReceipt.beforeStartWords(): String {
    // A null start becomes an empty string, falls to the else branch and gives the bare label.
    val st = startsOn.orEmpty()
    val since: String? = when {
        // Ten or more characters are treated as a full day: only the first ten go to formatDate,
        // and anything after them is ignored.
        st.length >= 10 -> "с " + formatDate(st.take(10))
        // A seven-character value is read as year and month, with characters 5 and 6 as the month
        // number. For example, a value ending in "03" gives "с марта". A non-numeric month or one
        // outside 1..12 yields null and so no suffix.
        st.length == 7 -> st.substring(5, 7).toIntOrNull()?.let { SINCE_MONTH.getOrElse(it) { "" } }
            ?.takeIf { it.isNotEmpty() }?.let { "с $it" }
        else -> null
    }
    return if (since != null) "до начала занятий ($since)" else "до начала занятий"
}

/**
 * The pronoun is picked by exact count: 1 gives the singular, and any other count gives the
 * plural.
 */
private fun them(n: Int): String = if (n == 1) "ему" else "им"

/**
 * Combines athleteName and athleteMiddleName through kidFullName. Rows and dialogs all use it, so
 * a child's name reads the same everywhere.
 */
internal val MoneyReceipt.fullName: String get() = kidFullName(athleteName, athleteMiddleName)

/**
 * Builds its receipts view model through poolViewModel from the app api. Every dialog on the
 * screen is driven by a nullable or boolean slot declared below.
 */
@Composable
fun AdminReceiptsScreen(viewModel: AdminViewModel, onBack: () -> Unit) {
    val vm = poolViewModel { ReceiptsViewModel(it.api) }
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition. Later reloads come from pull-to-refresh or the retry button.
    LaunchedEffect(Unit) { vm.refresh() }
    PoolBackHandler(onBack = onBack)

    // Dialog slots: a non-null receipt or request, or a true flag, shows the matching dialog
    // below. Each dialog writes null or false back when it is confirmed or dismissed.
    var amountTarget by remember { mutableStateOf<MoneyReceipt?>(null) }
    var issueTarget by remember { mutableStateOf<MoneyReceipt?>(null) }
    var printPack by remember { mutableStateOf(false) }
    var sendAll by remember { mutableStateOf(false) }
    // A dispute passes through disputeTarget first. Choosing agree or makeup moves it into
    // disputeAgree or disputeMakeup and clears disputeTarget in the same callback, so only one
    // dispute dialog is open at a time.
    var disputeTarget by remember { mutableStateOf<PoolRequest?>(null) }
    var disputeAgree by remember { mutableStateOf<PoolRequest?>(null) }
    var disputeMakeup by remember { mutableStateOf<PoolRequest?>(null) }
    var autoStarting by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        when {
            // The full-screen spinner appears only on a load with no items and no error. Once
            // items exist, reloads keep the list and show the refresh indicator instead.
            state.loading && state.items.isEmpty() && state.error == null ->
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Квитанции", onBack = onBack)
                    Loading()
                }
            // The error page replaces everything only when there are neither receipts nor
            // disputes. If either is present, the body is still drawn, and the error reaches its
            // empty-list message.
            state.items.isEmpty() && state.disputes.isEmpty() && state.error != null ->
                Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                    ScreenHeader("Квитанции", onBack = onBack)
                    ErrorState(
                        "Не удалось загрузить квитанции",
                        state.error,
                        onRetry = { vm.refresh() }
                    )
                }
            else -> PoolRefreshBox(state.loading, { vm.refresh() }) {
                // The callbacks map by position onto ReceiptsBody's onEdit, onSend, onPrint,
                // onMail, onDecide and onResume, and each one only opens a dialog slot.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    ReceiptsBody(
                        state, vm, onBack, { amountTarget = it }, { issueTarget = it }, { printPack = true },
                        { sendAll = true }, { disputeTarget = it }, { autoStarting = true },
                    )
                }
            }
        }
        // Drawn last inside the Box, so toasts sit above whichever branch is showing. clearMessage
        // is handed over so the host can reset the message.
        PoolToastHost(state.message, { vm.clearMessage() })
    }

    // A non-null viewing value opens the file viewer over the screen, and closing it goes back
    // through the view model.
    state.viewing?.let { FileViewer(it, { vm.closeFile() }) }

    // The amount is saved for the receipt captured when the dialog opened. The slot is cleared in
    // the same callback, which closes the dialog.
    amountTarget?.let { row ->
        AmountDialog(
            row,
            month = state.month,
            onSave = { amount -> vm.setAmount(row, amount); amountTarget = null },
            onClose = { amountTarget = null }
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
                    vm.issueOne(row)
                    issueTarget = null
                })
            }
        ) {
            KidNameText(row.fullName, row.accountNo, style = MaterialTheme.typography.titleMedium)
            // When the breakdown total is present, it is quoted as the amount a before-start
            // receipt would get. With no total, that sentence is left out.
            val total = row.breakdown?.total
            val head = if (row.isBeforeStart) {
                // The label is capitalised only here and in AmountDialog, where it starts a
                // sentence. In the row tag it stays lowercase.
                val words = row.beforeStartWords().replaceFirstChar { it.uppercase() }
                val amount = if (total != null) {
                    " Выставится ${money(total.toLong())} — сумма по расчёту, как за месяц занятий; другая сумма — «Изменить сумму»."
                } else {
                    ""
                }
                "$words: по умолчанию за этот месяц квитанции нет. Выставить, только если ребёнок всё-таки ходил.$amount\n\n"
            } else {
                ""
            }
            // Any before-start warning comes first, then one of two texts chosen by resend. Both
            // name the screen's month with "-01" appended, so monthTitle receives a day-level
            // string.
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
    // Passes the counts of fresh and issued receipts. onPrint forwards the only-new flag and the
    // per-sheet choice to openPack, then closes the dialog.
    if (printPack) {
        PrintPackDialog(
            state.fresh.size,
            state.issued.size,
            onPrint = { c, m -> vm.openPack(c, m); printPack = false },
            onClose = { printPack = false }
        )
    }
    // Resuming always asks for confirmation here, while pausing is wired in ReceiptsBody to call
    // setAuto(false) directly.
    if (autoStarting) {
        // next is read from the current state. Without it, a generic schedule sentence is shown
        // instead of the date, time, month and family count.
        val next = state.auto?.next
        PoolDialog(
            "Возобновить выставление квитанций?",
            { autoStarting = false },
            {
                PoolGhostButton("Возобновить", {
                    vm.setAuto(true)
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
        // The before-start paragraph is added only when such children exist. For example, 3 gives
        // plural(3, …) followed by the plural pronoun.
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
                    // issueAll takes no arguments, so what it sends is decided by the view model,
                    // not by the counts shown in this dialog.
                    vm.issueAll()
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
    // Approve and makeup hand the request to the next dialog. Reject goes straight to the view
    // model with the typed note, which may be empty.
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

/** Кнопки подтверждения рассылки всех квитанций; активна, только если есть что слать и автовыставление не на паузе. */
@Composable
private fun issueAllButtons(
    model: ReceiptsViewModel,
    count: Int,
    otherCount: Int,
    issueAllState: MutableState<Boolean>,
    state: State<ReceiptsState>,
) {
    PoolButton("Отмена", { issueAllState.value = false }, variant = PoolButtonVariant.Secondary)
    // The confirm lambda is remembered per model so it keeps its identity across recompositions.
    // It issues everything and then clears the flag.
    val onIssueAll = remember(model) { {
        model.issueAll(); issueAllState.value = false
    } }
    // Enabled when either count is positive and scheduled sending is not paused. For example,
    // count 0 and otherCount 2 enable it, while a pause disables it whatever the counts.
    PoolButton(
        "Разослать",
        onIssueAll,
        enabled = (count > 0 || otherCount > 0) && !state.value.autoPaused
    )
}

/** Кнопки подтверждения возобновления автовыставления. */
@Composable
private fun resumeButtons(model: ReceiptsViewModel, resumeConfirmState: MutableState<Boolean>) {
    PoolButton("Отмена", { resumeConfirmState.value = false }, variant = PoolButtonVariant.Secondary)
    // Remembered per model. It resumes the schedule and then closes the confirmation.
    val onResume = remember(model) { {
        model.setAuto(true); resumeConfirmState.value = false
    } }
    PoolButton("Возобновить", onResume)
}

/** Кнопки подтверждения выставления одной квитанции. */
@Composable
private fun confirmButtons(
    manual: Boolean,
    model: ReceiptsViewModel,
    r: MoneyReceipt,
    confirmIssueState: MutableState<MoneyReceipt?>
) {
    PoolButton("Отмена", { confirmIssueState.value = null }, variant = PoolButtonVariant.Secondary)
    // manual selects the resend wording for the confirm button.
    val label = if (manual) "Отправить" else "Выставить"
    // Remembered per model and receipt, so a different receipt gets a new lambda that issues that
    // receipt.
    val onIssue = remember(model, r) { {
        model.issueOne(r); confirmIssueState.value = null
    } }
    PoolButton(label, onIssue)
}

/** Прокручиваемое тело экрана; действия списка открывают соответствующие диалоги. */
@Composable
private fun ReceiptsScreenBodyContent(
    model: ReceiptsViewModel,
    onRefresh: () -> Unit,
    state: State<ReceiptsState>,
    selectedReceiptState: MutableState<MoneyReceipt?>,
    confirmIssueState: MutableState<MoneyReceipt?>,
    addDialogState: MutableState<Boolean>,
    issueAllState: MutableState<Boolean>,
    confirmReassignState: MutableState<PoolRequest?>,
    resumeConfirmState: MutableState<Boolean>,
) {
    // A scrolling wrapper like the one in AdminReceiptsScreen, except that the dialog slots arrive
    // as MutableState objects and each callback writes their value.
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        ReceiptsBody(
            state.value, model, onRefresh,
            { selectedReceiptState.value = it },
            { confirmIssueState.value = it },
            { addDialogState.value = true },
            { issueAllState.value = true },
            { confirmReassignState.value = it },
            { resumeConfirmState.value = true },
        )
    }
}

/**
 * Builds one hint sentence. The when takes the first true case, in this order: paused, children
 * still without a receipt, families who paid without one, or nothing left to send. Every variant
 * ends with suffix.
 */
@Composable
private fun ColumnScope.ReceiptsSendHint(
    childCount: Int,
    suffix: String,
    leftoverFamilies: Int,
    walkingCount: Int,
    state: State<ReceiptsState>,
) {
    val s1 = when {
        state.value.autoPaused -> "Выставление квитанций приостановлено — возобновите его тумблером выше, тогда кнопка заработает."
        // For childCount 1 the singular verb and pronoun are used; for any other positive count,
        // the plural ones. The noun form comes from plural().
        childCount > 0 -> {
            (if (childCount == 1) "Квитанция уйдёт" else "Квитанции уйдут") +
                " " + plural(childCount, "ребёнку", "детям", "детям") +
                ": за " + monthTitle(state.value.month + "-01") + " " + them(childCount) +
                " ещё не выставляли. Неоплаченные прошлые месяцы войдут в квитанцию долгом." +
                suffix
        }
        // Reached only when no child is waiting, so this text speaks only of families who paid
        // without a receipt.
        leftoverFamilies > 0 -> {
            "Всем, кто ждал квитанцию, её уже выставили. Остались " +
                plural(leftoverFamilies, "семья", "семьи", "семей") +
                ", которые заплатили без квитанции. Отправить и им?" +
                suffix
        }
        else -> {
            "Квитанции за " + monthTitle(state.value.month + "-01") +
                " есть у всех" +
                (if (walkingCount > 0) ", кто уже ходит" else "") +
                ". Разослать заново нечего." +
                suffix
        }
    }

    Text(
        text = s1,
        color = Neutral700,
        fontSize = 14.sp,
        lineHeight = 19.sp,
    )
}

/**
 * Writes request into state and then clears state1, in that order.
 */
private fun passRequestToPrimaryAction(
    request: PoolRequest,
    state: MutableState<PoolRequest?>,
    state1: MutableState<PoolRequest?>,
) {
    state.value = request
    state1.value = null
}

/**
 * Same steps as passRequestToPrimaryAction: store request in state, then clear state1.
 */
private fun passRequestToSecondaryAction(
    request: PoolRequest,
    state: MutableState<PoolRequest?>,
    state1: MutableState<PoolRequest?>,
) {
    state.value = request
    state1.value = null
}

/**
 * Card for the schedule switch. The background, title colour, button label, action and variant all
 * flip on auto.enabled, and the button is disabled while busy.
 */
@Composable
private fun ReceiptsAutoCard(
    auto: MoneyReceiptsAuto,
    busy: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
) {
    val next = auto.next
    // Shows when the switch was last toggled, adding " · name" only if a name exists. With no
    // change time, the default sentence is used even if a name is present.
    val s = auto.setting?.changedAt?.let { changedAt ->
        (
            (if (auto.enabled) "Возобновлено " else "Приостановлено ") +
                formatDayTime(changedAt) +
                (
                    auto.setting?.changedByName
                        ?.let { " · " + it }
                        .orEmpty()
                    )
            )
    } ?: "Тумблер ещё не переключали: квитанции уходят по расписанию."
    // With no next send, there is no second line. When paused, the line warns that the planned
    // send and the mass button will not work, but that single issuing still does.
    val nextText: String? = next?.let { n ->
        if (auto.enabled) {
            "Ближайшая рассылка: " + formatDate(n.date) + " в " + n.time +
                ", за " + monthTitle(n.month + "-01") + ", " +
                plural(n.families, "семья", "семьи", "семей") + "."
        } else {
            "Рассылка " + formatDate(n.date) + " в " + n.time + " за " + monthTitle(n.month + "-01") +
                " НЕ уйдёт. Кнопка «Разослать» тоже не работает; квитанцию одной семье из строки выдать можно."
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (auto.enabled) Cyan100 else Magenta100)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Выставление по расписанию: " +
                (if (auto.enabled) "идёт" else "приостановлено"),
            color = if (auto.enabled) Ink else Magenta700,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = s,
            modifier = Modifier.padding(top = 4.dp),
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        if (nextText != null) {
            Text(
                text = nextText,
                modifier = Modifier.padding(top = 4.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }

        PoolButton(
            text = if (auto.enabled) "Приостановить" else "Возобновить",
            onClick = if (auto.enabled) onPause else onResume,
            variant = if (auto.enabled) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
            enabled = !busy,
            fullWidth = true,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Lays out the whole scrolling page: header, month switcher, schedule card, mass actions, notes,
 * search, disputes and the receipt list. Dialogs open only through the callbacks, while month
 * shifts, pausing, search and PDF opening call the view model directly.
 */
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
    // shown is the list that gets drawn. items and issued feed only the header count.
    val shown = state.shown
    Column(Modifier.padding(horizontal = PoolScreenPadding)) {
        // The subtitle adds an "issued X of Y" part only when the month has items. For example, 12
        // issued of 20 gives "· выставлено 12 из 20".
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
            // Month shifts go straight to the view model, and every month label here reads
            // state.month.
            PoolButton("← месяц", { vm.shiftMonthBy(-1) }, PoolButtonVariant.Ghost, compact = true)
            Text(
                monthTitle("${state.month}-01"),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            PoolButton("месяц →", { vm.shiftMonthBy(1) }, PoolButtonVariant.Ghost, compact = true)
        }
        // The schedule card is skipped entirely while auto is null.
        state.auto?.let { auto ->
            Spacer(Modifier.height(12.dp))
            ReceiptsAutoCard(auto, state.busy, { vm.setAuto(false) }, onResume)
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The waiting count is appended only when non-empty. The button depends only on busy,
            // so it stays enabled even with nothing waiting.
            PoolButton(
                "Разослать клиентам" + if (state.waiting.isNotEmpty()) " · ${state.waiting.size}" else "",
                onMail,
                enabled = !state.busy,
                compact = true,
            )
            // Batch printing is offered only once something has been issued, and the fresh count
            // is appended when there is any.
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
        // The info line gains a paid-without-receipt note and a before-start note, each only when
        // its list is non-empty.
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
        // The field only reports typed text to vm.onQuery, and the query and shown list are read
        // back from state.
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
    // Dispute rows are drawn outside the padded column, after its header text, and each row is
    // disabled while busy.
    for (request in state.disputes) {
        DisputeRow(request, !state.busy, { onDecide(request) })
    }
    // The "all for the month" heading separates the list only when disputes come before it;
    // otherwise a small gap is used.
    if (state.disputes.isNotEmpty()) {
        Column(Modifier.padding(horizontal = PoolScreenPadding)) {
            SectionKicker("Все за месяц")
        }
    } else {
        Spacer(Modifier.height(6.dp))
    }
    if (shown.isEmpty()) {
        // Title: a load error comes first, then "no receipts yet" for a blank query, else "none
        // for this surname". Subtitle: the error text, the send hint for a blank query, or
        // nothing.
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
            // Each row's edit and send buttons open dialogs through the parent callbacks, while
            // its PDF button calls openReceipt directly.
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

// Draws one receipt row: the payer name and amount, the group and contact line, status tags and buttons.
@Composable
private fun ReceiptRow(
    receipt: MoneyReceipt,
    enabled: Boolean,
    onEdit: () -> Unit,
    onOpen: () -> Unit,
    onSend: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                KidNameText(
                    name = receipt.fullName,
                    no = receipt.accountNo,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The group falls back to "без группы" and a blank contact is dropped, so the line
                // may show the group alone.
                Text(
                    listOf(
                        receipt.groupName ?: "без группы",
                        receipt.contactName?.takeIf { it.isNotBlank() },
                    ).filterNotNull().joinToString(" · "),
                    Modifier.padding(top = 3.dp),
                    color = Neutral700,
                    fontSize = 13.5.sp,
                    lineHeight = 18.sp,
                )
            }
            // Uses shownAmount, so unissued rows show a paid or expected sum, and before-start
            // rows with nothing paid show 0.
            Text(money(receipt.shownAmount()), color = Ink, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(8.dp))
        val printedAt = receipt.printedAt
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The first matching status wins, and a payment without a receipt outranks the
            // before-start label. For example, id null, paid 500 and beforeStart true shows
            // "оплачено без квитанции". Only issued receipts reach the printed or not-printed
            // tags.
            when {
                receipt.id == null && receipt.paidSum() > 0 ->
                    Tag("оплачено без квитанции", RowStatus.Ok)
                receipt.isBeforeStart ->
                    Tag(receipt.beforeStartWords(), RowStatus.Info)
                receipt.id == null ->
                    Tag("не выставлена", RowStatus.Crit)
                printedAt != null ->
                    Tag("печатали ${formatDate(printedAt)}", RowStatus.Info)
                else ->
                    Tag("не печатали", RowStatus.Wait)
            }
            // The mismatch tag is independent of the status tag and can appear next to any of
            // them.
            if (receipt.stale) Tag("сумма разошлась", RowStatus.Crit)
        }
        // Debt carried over from earlier months, shown only when positive.
        val debt = receipt.debt?.toDoubleOrNull() ?: 0.0
        // Fractional debt is truncated toward zero for display, so 250.9 shows as 250.
        if (debt > 0) {
            Text(
                "Долг прошлых месяцев в этой квитанции: ${money(debt.toLong())}",
                Modifier.padding(top = 6.dp),
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        Spacer(Modifier.height(10.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PoolButton("Изменить сумму", onEdit, variant = PoolButtonVariant.Secondary, enabled = enabled, compact = true)
            PoolButton("Квитанция PDF", onOpen, variant = PoolButtonVariant.Ghost, enabled = enabled, compact = true)
            // The label follows receipt.id, like the confirmation dialog's resend flag, so the
            // button and the dialog wording agree.
            PoolButton(
                if (receipt.id != null) "Отправить ещё раз" else "Выставить",
                onSend, variant = PoolButtonVariant.Ghost, enabled = enabled, compact = true,
            )
        }
    }
}

/** Оспоренная квитанция: кто, сумма, дата, комментарий и кнопка «Решить». */
@Composable
private fun DisputeRow(request: PoolRequest, enabled: Boolean, onDecide: () -> Unit) {
    // A missing amount or creation date is left out of the second line. If both are missing, that
    // line is empty but still drawn.
    Column(
        modifier = Modifier.fillMaxWidth().poolBlock(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = request.who, style = MaterialTheme.typography.titleMedium)
        Text(
            text = listOfNotNull(
                request.payload?.amount?.let { "в квитанции ${money(it.toLong())}" },
                request.createdAt?.let { "оспорена ${formatDate(it)}" }
            ).joinToString(" · "),
            modifier = Modifier.padding(top = 3.dp),
            color = Neutral700,
            fontSize = 13.5.sp,
            lineHeight = 18.sp
        )
        // A null or blank comment adds no text.
        request.comment?.takeIf { it.isNotBlank() }?.let {
            Text(it, modifier = Modifier.padding(top = 6.dp), color = Ink, fontSize = 14.sp, lineHeight = 19.sp)
        }
        Spacer(Modifier.height(10.dp))
        PoolButton(
            text = "Решить",
            onClick = onDecide,
            variant = PoolButtonVariant.Secondary,
            enabled = enabled,
            fullWidth = true
        )
    }
}

// =====================================================================
// Диалоги.
// =====================================================================

@Composable
private fun AmountDialog(receipt: MoneyReceipt, month: String, onSave: (Int) -> Unit, onClose: () -> Unit) {
    // Keyed on athleteId, so opening the dialog for another child resets the text, while
    // recomposition keeps what was typed.
    var amountText by remember(receipt.athleteId) {
        // До начала занятий, пока оплат нет, сумму не предзаполняем — её вбивают вручную.
        mutableStateOf(
            if (receipt.isBeforeStart && receipt.paidSum() <= 0.0) ""
            else receipt.shownAmount().toString()
        )
    }
    // Empty text, or a number beyond Int range such as 3000000000, parses to null, which disables
    // "Поставить".
    val value = amountText.toIntOrNull()
    PoolDialog(
        title = "Сумма квитанции",
        onDismiss = onClose,
        actions = {
            PoolButton("Отмена", onClose, variant = PoolButtonVariant.Secondary)
            PoolButton(
                "Поставить",
                onClick = { if (value != null) onSave(value) },
                enabled = value != null
            )
        }
    ) {
        KidNameText(receipt.fullName, receipt.accountNo, style = MaterialTheme.typography.titleMedium)
        val forWhat = monthTitle(month + "-01")
        val beforeStart = if (receipt.isBeforeStart) {
            " ${receipt.beforeStartWords().replaceFirstChar { it.uppercase() }}: " +
                "по умолчанию за этот месяц квитанции нет — поставьте сумму, только " +
                "если ребёнок всё-таки ходил."
        } else ""
        Text(
            "За $forWhat. Пересчёт по правилам эту квитанцию больше не тронет — " +
                "поставленная руками сумма остаётся как есть.$beforeStart",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp
        )
        // Non-digits are stripped as they are typed, so signs, spaces and separators never reach
        // the parse, and the saved amount is a whole non-negative number.
        PoolField(
            value = amountText,
            onValueChange = { amountText = it.filter(Char::isDigit) },
            label = "Рублей",
            keyboardType = KeyboardType.Number,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────
// Диалог печати квитанций
// ──────────────────────────────────────────────────────────────────────────

/**
 * Что печатать: только новые квитанции или все за месяц.
 * В onPrint уходит признак «только новые» и число квитанций на лист (4 или 2).
 */
@Composable
private fun PrintPackDialog(
    fresh: Int,
    all: Int,
    onPrint: (Boolean, Int) -> Unit,
    onClose: () -> Unit,
) {
    // Starts at four per sheet each time the dialog enters composition.
    var perSheet by remember { mutableStateOf(4) }
    // Only Cancel sits in the actions. A print choice closes the dialog through the caller's
    // onPrint.
    PoolDialog(
        title = "Что печатать?",
        onDismiss = onClose,
        actions = {
            PoolButton(
                text = "Отмена",
                onClick = onClose,
                variant = PoolButtonVariant.Secondary,
            )
        },
    ) {
        Text(
            "По группам, между бланками линия отреза. Готовый файл откроется " +
                "просмотрщиком телефона — оттуда его и печатают.",
            color = Neutral700,
            fontSize = 14.sp,
            lineHeight = 19.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text("Сколько на лист", color = Neutral700, fontSize = 12.sp, lineHeight = 15.sp)
        Spacer(Modifier.height(5.dp))
        // The segment index and perSheet map both ways: index 0 is 4 and index 1 is 2.
        PoolSegment(
            options = listOf("По четыре", "По две"),
            selected = if (perSheet == 4) 0 else 1,
            onSelect = { perSheet = if (it == 0) 4 else 2 },
        )
        Spacer(Modifier.height(14.dp))

        // The only-new button appears only when fresh receipts exist. Otherwise the all-month
        // button becomes primary, and its note says nothing is unprinted.
        if (fresh > 0) {
            PoolButton(
                text = "Только новые · $fresh",
                onClick = { onPrint(true, perSheet) },
                fullWidth = true,
            )
            Text(
                "Те, что ещё не печатали.",
                color = Neutral700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            )
        }
        PoolButton(
            text = "Все за месяц · $all",
            onClick = { onPrint(false, perSheet) },
            variant = if (fresh > 0) PoolButtonVariant.Secondary else PoolButtonVariant.Primary,
            fullWidth = true,
        )
        Text(
            if (fresh > 0) "Когда раздают заново."
            else "Ненапечатанных нет — печатаем всю пачку.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            "По четыре — квитанция с QR. По две — полный бланк с «Извещением»: " +
                "это половина для кассы банка. Каждая группа печатается с нового листа.",
            color = Neutral700,
            fontSize = 13.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Decision dialog for one dispute. Approve and makeup only report the choice so the next dialog
 * can open, and reject sends the typed reason. The reason is keyed on request.id, so a different
 * dispute starts blank.
 */
@Composable
private fun DisputeDialog(
    request: PoolRequest,
    onApprove: () -> Unit,
    onMakeup: () -> Unit,
    onReject: (String) -> Unit,
    onClose: () -> Unit,
) {
    var reason by remember(request.id) { mutableStateOf("") }
    PoolDialog(
        title = "Сколько платить?",
        onDismiss = onClose,
        actions = {
            PoolButton("Закрыть", onClose, variant = PoolButtonVariant.Secondary)
        },
    ) {
        Text(request.who, style = MaterialTheme.typography.titleMedium)
        // A missing payload shows 0, and a missing period falls back to today() for the month
        // title.
        val amount = request.payload?.amount ?: 0
        Text(
            "Сейчас в квитанции ${money(amount.toLong())} за ${monthTitle(request.payload?.period ?: today())}. " +
                "Согласиться — суммы по месяцам в следующем окне: новая заменит квитанцию, " +
                "клиент получит её сразу. Вернуть тренировки — сумма прежняя, " +
                "тренировки лягут на баланс ребёнка.",
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = Neutral700, fontSize = 14.sp, lineHeight = 19.sp,
        )
        PoolButton("Согласиться и поставить сумму", onApprove, fullWidth = true)
        Spacer(Modifier.height(8.dp))
        PoolButton("Вернуть тренировки", onMakeup, variant = PoolButtonVariant.Secondary, fullWidth = true)
        Spacer(Modifier.height(14.dp))
        PoolField(
            value = reason, onValueChange = { reason = it },
            label = "Причина отказа", placeholder = "её увидит клиент, можно не заполнять",
            modifier = Modifier.fillMaxWidth(),
            singleLine = false, minLines = 2,
        )
        Spacer(Modifier.height(8.dp))
        PoolButton(
            "Отклонить оспаривание", { onReject(reason) },
            variant = PoolButtonVariant.Secondary, destructive = true, fullWidth = true,
        )
    }
}

/*
 * Shows a family's receipts: it collects ClientViewModel state, optionally narrows the list to one
 * selected child and renders each receipt through ReceiptRow inside a pull-to-refresh LazyColumn.
 * Row buttons either call viewModel.openFile or set local flags (paid, dispute, paidWait), and the
 * dialogs drawn after the list read those flags and clear them on dismiss. The top-level helpers
 * choose the payment tag and the partial-payment line, and decide whether a receipt falls after a
 * child's expulsion; unpaidReceipts uses that last check to leave such receipts out of the debt
 * count. The viewed file in state.viewing is shared: while the QR dialog is open it shows the file
 * itself, otherwise FileViewer opens full screen.
 */
package ru.pelvovan.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.pelvovan.app.core.design.Cyan700
import ru.pelvovan.app.core.design.EmptyState
import ru.pelvovan.app.core.design.FileViewer
import ru.pelvovan.app.core.design.Ink
import ru.pelvovan.app.core.design.Loading
import ru.pelvovan.app.core.design.Magenta700
import ru.pelvovan.app.core.design.Neutral700
import ru.pelvovan.app.core.design.PoolBackHandler
import ru.pelvovan.app.core.design.PoolButton
import ru.pelvovan.app.core.design.PoolButtonVariant
import ru.pelvovan.app.core.design.PoolRefreshBox
import ru.pelvovan.app.core.design.PoolSegment
import ru.pelvovan.app.core.design.RowStatus
import ru.pelvovan.app.core.design.ScreenHeader
import ru.pelvovan.app.core.design.Tag
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.poolBlock
import ru.pelvovan.app.core.design.PoolScreenPadding
import ru.pelvovan.app.data.remote.Athlete
import ru.pelvovan.app.data.remote.ReceiptItem
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_receipt

const val AFTER_EXPEL_NOTE =
    "ребёнок отчислен — о деньгах договоритесь с администратором"

@Composable
fun ClientReceiptsScreen(viewModel: ClientViewModel, onBack: (() -> Unit)? = null) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    if (onBack != null) PoolBackHandler(onBack = onBack)
    val athletes = state.athletes
    // Saved across recreation; null means the "all children" view.
    var athleteId by rememberSaveable { mutableStateOf<String?>(null) }
    // If the saved id matches no current athlete, athlete is null and the list falls back to every
    // family receipt.
    val athlete = athletes.find { it.id == athleteId }
    val all = state.familyReceipts
    val rows = if (athlete != null) all.filter { it.athleteId == athlete.id } else all
    // Unlike athleteId, these use remember, so open dialogs are not restored after the activity is
    // recreated.
    var paid: ReceiptItem? by remember { mutableStateOf(null) }
    var dispute: ReceiptItem? by remember { mutableStateOf(null) }
    var paidWait by remember { mutableStateOf(false) }

    // The full-screen loader appears only on the first load, while there are no athletes yet;
    // later reloads keep the list and show the refresh indicator instead.
    if (state.loading && state.athletes.isEmpty()) {
        Loading()
        return
    }
    PoolRefreshBox(refreshing = state.loading, onRefresh = viewModel::refresh) {
    LazyColumn(Modifier.fillMaxWidth()) {
        // Шапка экрана: заголовок и под ним подсказка.
        item {
            Column(Modifier.padding(horizontal = PoolScreenPadding)) {
                ScreenHeader(
                    title = "Квитанции",
                    subtitle = "оплата приходит из выписки банка",
                    onBack = onBack,
                )
            }
        }
        item { ScreenError(state.error) }
        // The selector appears only with two or more children; the leading null entry is the "Все"
        // option, and picking it clears athleteId.
        if (athletes.size > 1) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = PoolScreenPadding, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PoolSegment(
                        items = listOf<Athlete?>(null) + athletes,
                        selected = athlete,
                        label = { it?.firstName ?: "Все" },
                        onSelect = { athleteId = it?.id },
                    )
                }
            }
        }
        if (rows.isEmpty()) {
            item {
                EmptyState(
                    "Квитанций пока нет",
                    if (athlete != null) "У ${athlete.firstName} квитанций ещё не было: их выставляет бассейн."
                    else "Их выставляет бассейн: квитанция за месяц появится здесь, а оплата отметится сама — из выписки банка.",
                    icon = Res.drawable.ic_receipt,
                )
            }
        }
        // Rows are keyed by receipt id, so ids must be unique within rows, because LazyColumn
        // rejects duplicate keys.
        items(rows.size, key = { rows[it].id }) { index ->
            val r = rows[index]
            ReceiptRow(
                r,
                disputed = r.id in state.disputedIds,
                showKid = athlete == null && athletes.size > 1,
                onPdf = { viewModel.openFile(it) },
                onQr = { paid = r; r.qrAttachmentId?.let { viewModel.openFile(it, "QR для оплаты") } },
                onDispute = { dispute = r },
                onPaid = { paidWait = true },
                held = heldAfterExpel(r, athletes),
            )
        }
        item { AppFooter() }
    }
    }

    // Dismissing clears paid and also closes the file, so state.viewing is not left to reopen full
    // screen.
    paid?.let { R ->
        val athleteName = R.athleteName.orEmpty()
        val file = state.viewing
        QrDialog(R, athleteName, file) {
            paid = null
            viewModel.closeFile()
        }
    }
    dispute?.let { R ->
        val aid = R.athleteId ?: return@let
        DisputeDialog(
            R,
            onSend = { comment -> viewModel.disputeReceipt(aid, R.period, comment) },
            onDismiss = { dispute = null },
        )
    }
    // "Я оплатил" only opens this dialog; no view model call is made, which fits the header note
    // that payment comes from the bank statement.
    if (paidWait) PaidWaitDialog { paidWait = false }

    // Пока открыт QR-диалог, файл показывается в нём, а не полноэкранно.
    state.viewing?.let { if (paid == null) FileViewer(it, viewModel::closeFile) }
}

// Квитанция за период позже месяца отчисления.
fun Athlete.afterExpel(period: String): Boolean {
    // Only a month string exactly 7 characters long counts; a missing expulsion or any other
    // length means the receipt is never treated as after expulsion.
    val month = expelledNow?.month?.takeIf { it.length == 7 }
        ?: return false
    // Compares the first 7 characters of the period as strings, so fixed-width year-month values
    // order by month; a receipt for the expulsion month itself gives false.
    return period.take(7) > month
}

/** Неоплаченная квитанция за период после отчисления ребёнка. */
fun heldAfterExpel(receipt: ReceiptItem, athletes: List<Athlete>): Boolean =
    !receipt.paid && athletes.find { it.id == receipt.athleteId }?.afterExpel(receipt.period) == true

/** Число неоплаченных квитанций; долг после отчисления не считается. */
fun unpaidReceipts(receipts: List<ReceiptItem>, athletes: List<Athlete> = emptyList()): Int =
    receipts.count { !it.paid && !heldAfterExpel(it, athletes) }

/** Подпись квитанции: месяц и сумма. */
fun receiptTitle(receipt: ReceiptItem): String =
    "${cap(monthTitle(receipt.period))} · ${money(receipt.amount.toLong())}"

/** Тег оплаты квитанции. */
fun receiptTag(paid: Boolean, paidIn: String? = null): Pair<String, RowStatus> =
    paidIn?.let { "оплачено в квитанции за ${monthTitle(it + "-01")}" to RowStatus.Ok }
        ?: if (paid) "оплачено" to RowStatus.Ok
        else "не оплачено" to RowStatus.Crit

/** Частичная оплата: сколько получено из суммы квитанции. */
fun receiptShortfall(receipt: ReceiptItem): String? = receipt.received
    ?.takeIf { !receipt.paid && it > 0 && it < receipt.amount }
    ?.let { "получено ${money(it.toLong())} из ${money(receipt.amount.toLong())}" }

/** Строка квитанции в списке: шапка «месяц · сумма» + тег, ниже кнопки.
 *  showKid — подписать имя ребёнка под шапкой.
 *  held — квитанция после отчисления: вместо кнопки «Я оплатил» — заметка
 *  про администратора. */
@Composable
private fun ReceiptRow(
    receipt: ReceiptItem,
    disputed: Boolean,
    showKid: Boolean,
    onPdf: (String) -> Unit,
    onQr: () -> Unit,
    onDispute: (() -> Unit)?,
    onPaid: () -> Unit,
    held: Boolean = false,
) {
    // Being held after expulsion overrides the payment state with an Info tag. Otherwise
    // receiptTag puts paidIn first, so a receipt settled inside another month's receipt shows that
    // month even if paid is false.
    val tag = if (held) "ребёнок отчислен" to RowStatus.Info else receiptTag(receipt.paid, receipt.paidIn)
    Column(Modifier.fillMaxWidth().poolBlock()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) lets the title take the remaining width, which keeps the Tag pinned to
            // the right edge.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                Text(
                    cap(monthTitle(receipt.period)),
                    color = Ink,
                    fontSize = 15.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp,
                )
                Text(
                    " · ${money(receipt.amount.toLong())}",
                    color = Ink,
                    fontSize = 15.5.sp,
                    lineHeight = 20.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            Tag(tag.first, tag.second, Modifier.padding(top = 2.dp))
        }
        // Имя ребёнка под заголовком.
        if (showKid) {
            Text(
                receipt.athleteName.orEmpty(),
                color = Neutral700,
                fontSize = 13.5.sp,
                lineHeight = 18.sp,
            )
        }
        // The dispute note is shown instead of the "Оспорить" button, which is hidden below once
        // disputed is true.
        if (disputed) NoteText("оспорена, ждёт решения администратора", Cyan700)
        if (held) NoteText("О деньгах по этой квитанции договоритесь с администратором.")
        // Частичная оплата.
        receiptShortfall(receipt)?.let { line ->
            Text(
                line,
                color = if (held) Neutral700 else Magenta700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        // Расчёт суммы квитанции.
        receipt.breakdown?.text?.takeIf { it.isNotBlank() }?.let { calc ->
            Text(
                calc,
                color = Neutral700,
                fontSize = 12.5.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The buttons wrap onto new lines when they do not fit the row width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            receipt.attachmentId?.let { aid ->
                PoolButton("PDF", { onPdf(aid) }, PoolButtonVariant.Ghost, compact = true)
            }
            // Every unpaid receipt offers QR. "Я оплатил" is hidden for held receipts and for
            // those already covered by another receipt (paidIn set).
            if (!receipt.paid) {
                PoolButton("QR", onQr, compact = true)
                if (!held && receipt.paidIn == null) {
                    PoolButton("Я оплатил", onPaid, PoolButtonVariant.Secondary, compact = true)
                }
                // A null onDispute also hides the button, though this screen always passes a
                // handler.
                if (!disputed && onDispute != null)
                    PoolButton("Оспорить", onDispute, PoolButtonVariant.Ghost, compact = true)
            } else if (receipt.attachmentId == null) {
                Text("файла квитанции нет", color = Neutral700, fontSize = 13.sp, lineHeight = 17.sp)
            }
        }
    }
}

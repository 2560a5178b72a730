/*
 * Holds the receipts admin screen state for the selected month and makes every server call behind
 * it. load fetches the month's receipts, that month's pending receipt disputes and the
 * automatic-issuing flag in parallel, then publishes them unless the month changed in the
 * meantime. Every mutation goes through act: re-entry is blocked by busy, the result text goes
 * into message, and a success reloads the month. Files open into viewing under a key, and a late
 * download is kept only if that key is still the one shown.
 */
package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.DecisionRequest
import ru.pelvovan.app.data.remote.MoneyReceipt
import ru.pelvovan.app.data.remote.PoolRequest
import ru.pelvovan.app.data.remote.issueReceipts
import ru.pelvovan.app.data.remote.officeReceipts
import ru.pelvovan.app.data.remote.receiptPack
import ru.pelvovan.app.data.remote.receiptPdf
import ru.pelvovan.app.data.remote.receiptsAuto
import ru.pelvovan.app.data.remote.setReceiptAmount
import ru.pelvovan.app.data.remote.setReceiptsAuto
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.admin.DisputeAgreement
import ru.pelvovan.app.ui.admin.lessonsWord

/** VM секции «Квитанции»: данные по месяцу, спец-просьбы по ним, рассылка, автомат. */
class ReceiptsViewModel(private val api: ApiService) : ViewModel() {
    private val _state = MutableStateFlow(ReceiptsState())
    val state: StateFlow<ReceiptsState> = _state.asStateFlow()

    /**
     * The month is captured before launching so the check after the awaits can tell whether the
     * result is stale. Only a failed receipts request reaches the user. Disputes fall back to an
     * empty list and the auto flag to null.
     */
    private fun load() {
        val ym = _state.value.month
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            val (mr, disputes, auto) = coroutineScope {
                val rep = async { runCatching { api.officeReceipts(ym) } }
                // Только квитанционные споры, только выбранного месяца.
                val disp = async {
                    // Every pending request is fetched and then filtered on the client. Only the
                    // receipt_dispute kind is kept, and only when the first seven characters of
                    // payload.period equal the month key. A payload with no period never matches.
                    runCatching { api.requestsByStatus("pending").items }
                        .getOrElse { emptyList() }
                        .filter { it.kind == "receipt_dispute" && it.payload?.period?.take(7) == ym }
                }
                // A failure here becomes null. On a successful load that null overwrites the
                // previous auto value.
                val force = async { runCatching { api.receiptsAuto() }.getOrNull() }
                Triple(rep.await(), disp.await(), force.await())
            }
            // The user moved to another month while this ran, so the result is dropped. The newer
            // load already set loading and will publish its own data.
            if (_state.value.month != ym) return@launch // листали, пока грузилось
            mr.onSuccess { resp ->
                _state.update { it.copy(loading = false, error = null, items = resp.items, disputes = disputes, auto = auto) }
            }
            // On failure the items are cleared but the previous auto value is kept.
            mr.onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage(), items = emptyList(), disputes = disputes) } }
        }
    }

    fun refresh() = load()
    /**
     * The month is updated first because load reads it from state. For example, a delta of -1
     * fetches the previous month.
     */
    fun shiftMonthBy(delta: Int) { _state.update { it.copy(month = shiftMonth(it.month, delta)) }; load() }
    /**
     * Only the filter text changes. No request is made.
     */
    fun onQuery(value: String) = _state.update { it.copy(query = value) }
    fun clearMessage() = _state.update { it.copy(message = null) }

    /** Общая обёртка мутаций: busy → результат в notice → обновление данных. */
    private fun act(block: suspend () -> String) {
        // A second action while one is running is ignored silently. busy is cleared only in the
        // success or failure callbacks.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // The list is reloaded only after a success. A failure only shows the error text.
            runCatching { block() }
                .onSuccess { msg -> _state.update { it.copy(busy = false, message = msg) }; load() }
                .onFailure { e -> _state.update { it.copy(busy = false, message = e.userMessage()) } }
        }
    }

    /** Включить или приостановить автоматическое выставление квитанций. */
    fun setAuto(enabled: Boolean) = act {
        val a = api.setReceiptsAuto(enabled)
        if (a.enabled) "Выставление квитанций возобновлено"
        else "Выставление квитанций приостановлено"
    }

    /** Разослать квитанции всем, кому ещё нет. */
    fun issueAll() = act {
        // The month is read when the block runs inside the coroutine, not when the button was
        // pressed.
        val ym = _state.value.month
        val r = api.issueReceipts(ym)
        if (r.issued > 0) "Разослано квитанций: ${r.issued}"
        else "Все квитанции за этот месяц уже разосланы"
    }

    /** Выставить одну квитанцию (или отправить её повторно). */
    fun issueOne(row: MoneyReceipt) = act {
        val ym = _state.value.month
        // Passing the athlete id narrows the issue to one receipt. The server's resent flag tells
        // a repeat send from a first one.
        val r = api.issueReceipts(ym, row.athleteId)
        if (r.resent) "${row.fullName}: квитанция отправлена ещё раз"
        else "${row.fullName}: квитанция выставлена"
    }

    /** Поменять сумму в квитанции; родителю уходит новая. */
    fun setAmount(row: MoneyReceipt, amount: Int) = act {
        val ym = _state.value.month
        // The message shows the amount returned by the server, not the amount that was sent.
        val r = api.setReceiptAmount(row.athleteId, ym, amount)
        "${row.fullName}: в квитанции ${money(r.amount.toLong())} — родителю ушла новая"
    }

    /** Согласовать спор: сумма, долги, месяцы и следующий период из договорённости. */
    fun approveDispute(request: PoolRequest, a: DisputeAgreement) = act {
        api.approveRequest(request.id, DecisionRequest(
            note = a.note, amount = a.amount,
            debts = a.debts, months = a.months, next = a.next,
        ))
        "Согласовано: ${money(a.amount.toLong())} — новая квитанция у клиента"
    }

    /** Вернуть занятия на баланс ребёнка. */
    fun makeupDispute(request: PoolRequest, lessons: Int, note: String) = act {
        api.disputeMakeup(request.id, lessons, note)
        "Вернули $lessons ${lessonsWord(lessons)} — они на балансе ребёнка, семье ушло сообщение"
    }

    /** Отклонить спор с ответом — клиент увидит решение. */
    fun rejectDispute(request: PoolRequest, note: String) = act {
        // A blank note is sent as null rather than as an empty string.
        api.rejectRequest(request.id, DecisionRequest(note = note.ifBlank { null }))
        "Оспаривание отклонено, клиент увидит ответ"
    }

    /** Открыть квитанцию в просмотрщике. */
    fun openReceipt(row: MoneyReceipt) {
        // The key depends only on the athlete. Reopening the same athlete's receipt reuses it, so
        // an earlier, slower response can fill the card.
        val key = "receipt:${row.athleteId}"
        _state.update { it.copy(viewing = ViewedFile(key, "Квитанция — ${row.fullName}")) }
        viewModelScope.launch {
            runCatching { api.receiptPdf(row.athleteId, row.attachmentId) }
                .onSuccess { (bytes, mime) -> fileArrived(key, bytes, mime) }
                .onFailure { e -> fileFailed(key, e.userMessage()) }
        }
    }

    /** Пачка квитанций за месяц одним PDF. */
    fun openPack(onlyNew: Boolean, per: Int) {
        val ym = _state.value.month
        val title = "Квитанции — ${monthTitle("$ym-01")}"
        // The key includes the month and onlyNew but not per. Two packs that differ only in per
        // share a key.
        val key = "pack:$ym:$onlyNew"
        _state.update { it.copy(viewing = ViewedFile(key, title)) }
        viewModelScope.launch {
            // After the pack arrives, the month's data is reloaded as well.
            runCatching { api.receiptPack(ym, onlyNew, per) }
                .onSuccess { bytes -> fileArrived(key, bytes, "application/pdf"); load() }
                .onFailure { e -> fileFailed(key, e.userMessage()) }
        }
    }

    /** Файл приехал — кладём его в карточку, если открыта всё ещё она. */
    private fun fileArrived(key: String, bytes: ByteArray, mime: String) =
        _state.update { s -> s.viewing?.takeIf { it.id == key }
            ?.let { s.copy(viewing = it.copy(loading = false, bytes = bytes, mime = mime)) } ?: s }

    /**
     * The error text is always shown. The card is closed only if it is still the one this download
     * belonged to.
     */
    private fun fileFailed(key: String, message: String) = _state.update { s ->
        s.copy(message = message, viewing = if (s.viewing?.id == key) null else s.viewing)
    }

    /**
     * This does not cancel a download in flight. A file that arrives later is discarded by the key
     * check in fileArrived.
     */
    fun closeFile() = _state.update { it.copy(viewing = null) }
}

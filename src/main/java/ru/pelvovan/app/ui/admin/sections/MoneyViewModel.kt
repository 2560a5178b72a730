package ru.pelvovan.app.ui.admin.sections

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt
import ru.pelvovan.app.PickedFile
import ru.pelvovan.app.core.design.isDate
import ru.pelvovan.app.core.design.money
import ru.pelvovan.app.core.design.monthTitle
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.MoneyGuess
import ru.pelvovan.app.data.remote.MoneyOverpayCase
import ru.pelvovan.app.data.remote.MoneyOverpayDecision
import ru.pelvovan.app.data.remote.MoneyRow
import ru.pelvovan.app.data.remote.MoneyUnmatched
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
import ru.pelvovan.app.data.remote.remindDebtors
import ru.pelvovan.app.data.remote.setPlanPrices
import ru.pelvovan.app.data.remote.setReceiptAmount
import ru.pelvovan.app.data.remote.unmarkMonth
import ru.pelvovan.app.data.remote.unmarkPaid
import ru.pelvovan.app.data.remote.uploadStatement
import ru.pelvovan.app.data.remote.userMessage

/** Раздел «Деньги»: матрица оплат, неопознанные платежи, лента «Распознано» и выписка. */
class MoneyViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(MoneyState())
    val state: StateFlow<MoneyState> = _state.asStateFlow()

    private fun load() {
        val from = _state.value.from
        val recognizedDay = _state.value.recognizedDay
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // from and recognizedDay are captured before launch so the reply can be matched
            // against the state at the moment it arrives.
            runCatching { moneyBoard(api, from, recognizedDay) }.fold(
                onSuccess = { board ->
                    // Ушли на другой from — этот ответ устарел.
                    if (_state.value.from != from) return@fold
                    _state.update { current ->
                        current.copy(
                            loading = false, error = null,
                            months = board.matrix.months, unpaid = board.matrix.unpaidNow?.toSet(),
                            items = board.matrix.items, unmatched = board.unmatched,
                            plan = board.plan, before = board.matrix.before,
                            // Ответ на УЖЕ сменённый день не надеваем на текущую ленту.
                            recognized = if (current.recognizedDay != recognizedDay) current.recognized
                                         else board.recognized,
                        )
                    }
                },
                onFailure = { e ->
                    if (_state.value.from != from) return@fold
                    _state.update { it.copy(loading = false, error = userMessage(e)) }
                },
            )
        }
    }

    fun refresh() {
        // Сбрасываем прошлый разбор выписки.
        _state.update { it.copy(statement = null, fileName = null) }
        load()
    }

    /** Открыть раздел. */
    fun opened() {
        // Лента «Распознано» снова с сегодняшнего дня и свёрнута.
        _state.update { it.copy(recognizedDay = null, recognizedOpen = false) }
        refresh()
    }

    // ── Лента «Распознано» ────────────────────────────────────────────────
    fun toggleRecognized() {
        _state.update { it.copy(recognizedOpen = !it.recognizedOpen) }
    }

    /** Перейти к дню ленты «Распознано». В будущее не пускаем. */
    fun recognizedGo(day: String) {
        // The upper bound is the server's "today" from the last feed, falling back to the local
        // date when that value is missing or not a date.
        val todayDay = _state.value.recognized?.today?.takeIf { isDate(it) } ?: today()
        if (!isDate(day)) return
        // This is a plain string comparison, so it orders days correctly only while both sides
        // share the format that isDate accepts.
        if (day > todayDay) { tell("Это день впереди — из выписки в нём ещё ничего не опознано"); return }
        // Сегодняшний день храним как null.
        val next = if (day == todayDay) null else day
        _state.update { it.copy(recognizedDay = next, recognizedLoading = true) }
        viewModelScope.launch {
            runCatching { recognizedFromStatement(api, day) }.fold(
                onSuccess = { recognized ->
                    // За это время день могли сменить раньше, чем пришёл ответ.
                    if (_state.value.recognizedDay != next) return@fold
                    _state.update { it.copy(recognized = recognized, recognizedLoading = false) }
                },
                onFailure = { e ->
                    if (_state.value.recognizedDay != next) return@fold
                    _state.update { it.copy(message = userMessage(e), recognizedLoading = false) }
                },
            )
        }
    }

    /**
     * Only stores the text; filtering by it is not done here, so no reload is triggered.
     */
    fun onQuery(value: String) { _state.update { it.copy(query = value) } }

    fun onSort(debtFirst: Boolean) { _state.update { it.copy(debtFirst = debtFirst) } }

    /** Показать более ранние месяцы: грузим с первого из них. */
    fun showEarly() {
        // Without a list of earlier months, the call does nothing.
        val edge = _state.value.before?.first ?: return
        _state.update { it.copy(from = edge) }
        load()
    }

    /** Скрыть ранние месяцы: снова грузим без начальной даты. */
    fun hideEarly() {
        _state.update { it.copy(from = null) }
        load()
    }

    fun clearMessage() { _state.update { it.copy(message = null) } }

    fun tell(text: String) { _state.update { it.copy(message = text) } }

    /**
     * Concurrent calls are dropped, not queued, while busy is true. The board is reloaded only
     * after success; a failure leaves the previous data on screen.
     */
    private fun act(work: suspend () -> String) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { work() }.fold(
                onSuccess  = { text -> _state.update { it.copy(busy = false, message = text) }; load() },
                onFailure  = { e -> _state.update { it.copy(busy = false, message = userMessage(e)) } },
            )
        }
    }

    // ── Отметки оплаты ──────────────────────────────────────────
    fun mark(row: MoneyRow, month: String, method: String, plan: PayPlan = PayPlan()) =
        mark(row, month, method, false, null, plan)

    private fun mark(
        row: MoneyRow, month: String, method: String, confirm: Boolean, reason: String?,
        plan: PayPlan,
    ) {
        if (_state.value.busy) return
        // A new mark clears any pending overlap question, so only one can be open at a time.
        _state.update { it.copy(busy = true, overlap = null) }
        viewModelScope.launch {
            runCatching { markPaid(api, row.athleteId, month, method, confirm, reason, plan.amount) }.fold(
                onSuccess = { paid ->
                    // Оплата уже записана: если дальнейшие шаги упали, сообщение должно это сказать.
                    val note = runCatching { followUp(row, month, plan, paid.total) }
                        .fold(
                            onSuccess = { it },
                            onFailure = { "Оплата записана, а дальше не вышло: ${userMessage(it)}" },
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
                    overlapAsk(e)?.let { ask ->
                        _state.update {
                            // The full request is kept so confirmOverlap can repeat it unchanged
                            // except for confirm and reason.
                            it.copy(busy = false, overlap = MoneyOverlap(ask, row, month, method, plan))
                        }
                        return@fold
                    }
                    val text = userMessage(e)
                    _state.update { it.copy(busy = false, message = text) }
                },
            )
        }
    }

    /** Касса решилась провести поверх пересечения — отметка повторяется с подтверждением. */
    fun confirmOverlap(reason: String) {
        // Cleared before mark() runs so the dialog closes even if mark() is dropped as busy. A
        // blank reason is sent as null.
        val pending = _state.value.overlap ?: return
        _state.update { it.copy(overlap = null) }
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
        runCatching { overpayCase(api, athleteId, month.take(7)) }.getOrNull()

    /**
     * Что делать после записи оплаты: закрыть месяц суммой в квитанции или разложить лишнее
     * по долгам и вперёд. Возвращает дополнение к сообщению или null.
     */
    private suspend fun followUp(
        row: MoneyRow, month: String, plan: PayPlan, total: Double,
    ): String? {
        // period is the month prefix used by every follow-up call for this payment.
        val period = month.take(7)

        // Месяц закрывается суммой в квитанции.
        val singleMonth = plan.fixReceipt || plan.over == "receipt"
        // The receipt amount becomes what was there before plus this payment. For example, before
        // 2000 and total 1500.4 gives 3500. The reason code is "agreement" for over == "receipt"
        // and "partial_month" for fixReceipt.
        if (singleMonth) {
            val amount = (plan.before + total).roundToInt()
            setReceiptAmount(api, row.athleteId, period, amount,
                if (plan.over == "receipt") "agreement" else "partial_month")
            return "в квитанции за ${monthTitle(month)} ${money(amount)} — месяц закрыт"
        }

        // Дальше — только если лишнее раскладываем по долгам или вперёд.
        if (plan.over != "debt" && plan.over != "balance") return null

        val open = overpayCase(api, row.athleteId, period)
        // The server's remaining figure wins when positive. Otherwise it is recomputed, e.g. over
        // 1800, decided 300 → left 1500.
        var left = if (open.left > 0) open.left else open.over - open.decided
        // Rounds to two decimals through an Int, e.g. 1234.567 → 123456.7 → 123457 → 1234.57.
        // Amounts above about 21 million overflow Int.
        left = (left * 100).roundToInt() / 100.0                      // до копеек
        if (left < 0.01) return null

        val decisions = mutableListOf<MoneyOverpayDecision>()
        // Сперва гасим долги, от старых к новым.
        if (plan.over == "debt") {
            // Debts under one kopeck are skipped. Sorting by period string puts the oldest first.
            val debts = open.debtMonths.filter { it.owed >= 0.01 }.sortedBy { it.period }
            for (debt in debts) {
                // Each step pays at most the debt. For example, left 1500 with debts 1000 and 800
                // gives payments 1000, then 500; left ends at 0 and no balance entry is added.
                val pay = (min(left, debt.owed) * 100).roundToInt() / 100.0
                if (pay < 0.01) break
                decisions += MoneyOverpayDecision(row.athleteId, period, "debt", pay, debt.period.take(7))
                left = ((left - pay) * 100).roundToInt() / 100.0
            }
        }
        // Остаток — вперёд.
        if (left >= 0.01) {
            // Only the "balance" entry carries no target period.
            decisions += MoneyOverpayDecision(row.athleteId, period, "balance", left)
        }

        // Decisions are sent one by one. If one fails, the earlier ones stay applied and the
        // exception reaches mark(), which reports the payment as recorded with the follow-up
        // failed.
        for (d in decisions) overpayDecide(api, d)
        return "лишнее: " + decisions.joinToString(", ") {
            // targetPeriod is set only for "debt" entries, so the !! holds here. "-01" turns the
            // month into a date for monthTitle.
            if (it.kind == "debt") "${money(it.amount.roundToInt())} в долг " +
                "за ${monthTitle(it.targetPeriod!! + "-01")}"
            else "${money(it.amount.roundToInt())} вперёд"
        }
    }

    // Снять отметку оплаты: одного спортсмена или весь месяц.
    fun unmark(row: MoneyRow, month: String) = act {
        val done = unmarkPaid(api, row.athleteId, month)
        "${row.fullName}: оплата за ${monthTitle(month)} снята (${money(done.amount.toLong())})"
    }
    fun unmarkMonth(month: String) = act {
        val done = unmarkMonth(api, month)
        // Zero removed is reported as a normal outcome, not an error.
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
                facts = paymentWords(guess.amount.takeIf { it > 0 }?.let { money(it.toLong()) }, guess.paidOn),
                details = guess.details,
                done = "${row.fullName}: оплата отмечена",
            ),
        )

    // «Не он» — платёж возвращается в неопознанные.
    fun rejectGuess(guess: MoneyGuess) = act {
        detachUnmatched(api, guess.id)
        "Платёж вернулся в неопознанные"
    }

    fun assign(payment: MoneyUnmatched, row: MoneyRow) =
        assignTo(
            MoneyAssignAsk(
                ask = NoAsk, paymentId = payment.id, row = row, month = null, confirmed = emptySet(),
                facts = paymentWords(money(payment.amount), payment.paidOn),
                details = payment.details,
                done = "${row.fullName}: платёж записан",
                payment = payment,
            ),
        )

    private fun assignTo(job: MoneyAssignAsk) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, assignAsk = null) }
        viewModelScope.launch {
            runCatching {
                // job.confirmed lists every confirmation already given, so the server can skip
                // questions that were answered.
                assignUnmatched(api, job.paymentId, job.row.athleteId, job.month, job.confirmed)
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
                    val asked = assignAsk(e)
                        ?.takeIf { it.confirm !in job.confirmed }
                    if (asked != null) {
                        // A question whose confirm is already in job.confirmed is shown as an
                        // error instead. This keeps the same prompt from repeating in a loop.
                        _state.update { it.copy(busy = false,
                            assignAsk = job.copy(ask = asked)) }
                        return@fold
                    }
                    val text = userMessage(e)
                    _state.update { it.copy(busy = false, message = text) }
                },
            )
        }
    }

    fun confirmAssign() {
        val pending = _state.value.assignAsk ?: return
        _state.update { it.copy(assignAsk = null) }
        // Each confirmation is added to the set, so a chain of different questions can be answered
        // one after another.
        assignTo(pending.copy(confirmed = pending.confirmed + pending.ask.confirm))
    }

    fun cancelAssign() {
        _state.update { it.copy(assignAsk = null) }
    }

    /** Касса поняла, что это не он — платёж обратно в неопознанные. */
    fun rejectAsked() {
        val pending = _state.value.assignAsk ?: return
        _state.update { it.copy(assignAsk = null) }
        act {
            detachUnmatched(api, pending.paymentId)
            "Платёж вернулся в неопознанные"
        }
    }

    fun dismiss(payment: MoneyUnmatched) = act { dismissUnmatched(api, payment.id); "Убрано из списка" }

    // ── Напоминания ─────────────────────────────────────────────
    fun remind(rows: List<MoneyRow>) = act { remindDebtors(api, rows) }

    // ── Цены ────────────────────────────────────────────────────
    fun savePrices(first: Int, next: Int) = act {
        // A missing plan is thrown inside act, so it reaches the user as a message.
        val plan = _state.value.plan ?: error("Тариф не найден")
        // Equal prices are sent as a single-element list.
        val prices = if (first == next) listOf(first) else listOf(first, next)
        setPlanPrices(api, plan.id, prices)
        "Цены сохранены — они уже на сайте и в продаже абонемента"
    }

    // ── Выписка ─────────────────────────────────────────────────
    /**
     * Отправить выписку на разбор. Имя файла держим, пока идёт отправка и после неё;
     * при ошибке имя сбрасывается.
     */
    fun sendStatement(file: PickedFile) {
        // Not guarded by busy. A previous parse result is cleared at once so it never sits next to
        // the new file name.
        _state.update { it.copy(statement = null, fileName = file.name, uploading = true) }
        viewModelScope.launch {
            runCatching { uploadStatement(api, file) }.fold(
                onSuccess = { statement ->
                    _state.update { it.copy(statement = statement, uploading = false) }
                    load()   // после разбора перегружаем матрицу
                },
                onFailure = { e ->
                    _state.update {
                        it.copy(
                            message = userMessage(e),
                            fileName = null,
                            uploading = false,
                        )
                    }
                },
            )
        }
    }
}

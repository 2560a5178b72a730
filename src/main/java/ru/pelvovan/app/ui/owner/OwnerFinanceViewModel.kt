/*
 * Keeps the owner's finance screen state in a StateFlow and reloads the summary from the API for
 * the chosen from/to range. Period and bound setters update state first and then call refresh,
 * which reads the range back from state. Each refresh bumps a generation counter so only the
 * newest request writes its result.
 */
package ru.pelvovan.app.ui.owner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.shiftMonth
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NewExpenseRequest
import ru.pelvovan.app.data.remote.addExpense
import ru.pelvovan.app.data.remote.ownerFinance
import ru.pelvovan.app.data.remote.userMessage
import ru.pelvovan.app.ui.common.moneyKop

/** Финансы владельца: период, сводка и ручные расходы. */
class OwnerFinanceViewModel(private val api: ApiService) : ViewModel() {

    private val _state = MutableStateFlow(OwnerFinanceState())
    val state: StateFlow<OwnerFinanceState> = _state.asStateFlow()

    /**
     * Counts refresh calls, so a slower earlier response whose captured number no longer matches
     * is dropped instead of overwriting newer data.
     */
    private var generation = 0

    init { refresh() }

    fun refresh() {
        val gen = ++generation
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // The range comes from state, so callers must store from/to before calling refresh.
            val s = _state.value
            runCatching { api.ownerFinance(s.from, s.to) }
                .onSuccess { f -> if (gen == generation) _state.update { it.copy(loading = false, data = f) } }
                .onFailure { e -> if (gen == generation) _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    fun choosePeriod(period: FinancePeriod) {
        val today = today()
        val (from, to) = when (period) {
            // Month clears both bounds and passes them blank to ownerFinance.
            FinancePeriod.Month -> "" to ""
            // Quarter runs from the first day of the month two before the current one (today's
            // year-month prefix) up to today, covering three calendar months.
            FinancePeriod.Quarter -> shiftMonth(today.take(7), -2) + "-01" to today
            FinancePeriod.Year -> today.take(4) + "-01-01" to today
            // Custom keeps the existing bounds, filling a blank start with this month's first day
            // and a blank end with today.
            FinancePeriod.Custom -> (_state.value.from.ifBlank { today.take(7) + "-01" }) to (_state.value.to.ifBlank { today })
        }
        _state.update { it.copy(period = period, from = from, to = to) }
        refresh()
    }

    /**
     * Editing either bound switches to Custom and reloads at once.
     */
    fun setFrom(value: String) { _state.update { it.copy(period = FinancePeriod.Custom, from = value) }; refresh() }
    fun setTo(value: String) { _state.update { it.copy(period = FinancePeriod.Custom, to = value) }; refresh() }

    fun addExpense(categoryId: String, amount: Double, spentOn: String, coachId: String?, comment: String) {
        viewModelScope.launch {
            runCatching {
                api.addExpense(
                    NewExpenseRequest(
                        categoryId = categoryId,
                        amount = amount,
                        spentOn = spentOn.ifBlank { null },
                        coachId = coachId,
                        comment = comment.trim().ifBlank { null },
                    )
                )
            }
                .onSuccess {
                    _state.update { it.copy(message = "Расход внесён: ${moneyKop(amount)}") }
                    // Reload so the summary includes the new expense.
                    refresh()
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.userMessage()) } }
        }
    }

    fun clearMessage() = _state.update { it.copy(message = null, error = null) }
}

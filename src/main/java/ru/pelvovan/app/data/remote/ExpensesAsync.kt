package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

/** Expense items in the range; an empty list if the request fails. */
suspend fun expensesAsync(service: ApiService, from: String?, to: String?): List<ExpenseItem> = runCatching {
    // Callers cannot tell a failed request from a range with no expenses.
    service.financeExpenses(from, to).items
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())

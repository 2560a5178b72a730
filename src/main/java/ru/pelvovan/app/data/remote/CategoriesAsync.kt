package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

// Категории расходов; при ошибке — пустой список.
suspend fun categoriesAsync(service: ApiService): List<ExpenseCategory> = try { service.expenseCategories().items } catch (c: CancellationException) { throw c } catch (t: Throwable) { emptyList() }

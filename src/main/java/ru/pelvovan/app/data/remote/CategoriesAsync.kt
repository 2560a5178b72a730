package ru.pelvovan.app.data.remote

// Категории расходов; при ошибке — пустой список.
suspend fun categoriesAsync(service: ApiService): List<ExpenseCategory> = try { service.expenseCategories().items } catch (t: Throwable) { emptyList() }

package ru.pelvovan.app.data.remote

/** Finance report for the period; failures propagate to the caller. */
suspend fun reportAsync(service: ApiService, from: String?, to: String?): FinanceReport = service.financeReport(from, to)

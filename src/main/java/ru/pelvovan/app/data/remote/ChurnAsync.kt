package ru.pelvovan.app.data.remote

// Отток по месяцам; при ошибке — пустой список.
suspend fun churnAsync(service: ApiService): List<ChurnMonth> = try { service.financeChurn().items } catch (t: Throwable) { emptyList() }

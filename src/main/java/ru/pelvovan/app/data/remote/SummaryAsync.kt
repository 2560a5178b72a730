package ru.pelvovan.app.data.remote

// Сводка владельца; ошибка пробрасывается вверх.
suspend fun summaryAsync(service: ApiService): OwnerSummary = service.ownerSummary()

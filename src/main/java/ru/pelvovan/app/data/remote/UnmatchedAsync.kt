/*
 * Lists unmatched payments, or an empty list if the request fails.
 */
package ru.pelvovan.app.data.remote

internal suspend fun unmatchedAsync(service: ApiService): List<MoneyUnmatched> = runCatching { service.unmatchedPayments().items }.getOrDefault(emptyList())

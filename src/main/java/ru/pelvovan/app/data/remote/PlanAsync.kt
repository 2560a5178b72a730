/*
 * Fetches the first plan, or null if the list is empty or the call fails.
 */
package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

/**
 * CancellationException is rethrown so that coroutine cancellation propagates instead of becoming
 * null.
 */
internal suspend fun planAsync(service: ApiService): PlanItem? = runCatching { service.plans().items.firstOrNull() }.onFailure { if (it is CancellationException) throw it }.getOrNull()

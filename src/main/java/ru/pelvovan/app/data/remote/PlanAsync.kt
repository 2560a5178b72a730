package ru.pelvovan.app.data.remote

/**
 * Keeps only the first plan; an empty list or any thrown failure gives null.
 */
internal suspend fun planAsync(service: ApiService): PlanItem? = runCatching { service.plans().items.firstOrNull() }.getOrNull()

package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

/** LTV summary; null if the request fails. */
suspend fun ltvAsync(service: ApiService): LtvResponse? = runCatching {
    // Every exception from this call becomes null, so callers never see its cause.
    service.financeLtv()
}.onFailure { if (it is CancellationException) throw it }.getOrNull()

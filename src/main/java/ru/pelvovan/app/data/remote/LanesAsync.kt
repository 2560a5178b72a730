package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

// Дорожки; null при ошибке.
suspend fun lanesAsync(service: ApiService): LanesResponse? = try { service.lanes() } catch (e: CancellationException) { throw e } catch (t: Throwable) { null }

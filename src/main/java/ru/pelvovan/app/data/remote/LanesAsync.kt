package ru.pelvovan.app.data.remote

// Дорожки; null при ошибке.
suspend fun lanesAsync(service: ApiService): LanesResponse? = try { service.lanes() } catch (t: Throwable) { null }

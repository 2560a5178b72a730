package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

// Отток по месяцам; при ошибке — пустой список.
suspend fun churnAsync(service: ApiService): List<ChurnMonth> = try { service.financeChurn().items } catch (e: CancellationException) { throw e } catch (t: Throwable) { emptyList() }

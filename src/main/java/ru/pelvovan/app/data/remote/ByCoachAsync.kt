package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

// Финансы по тренерам за период from..to; при ошибке — пустой список.
suspend fun byCoachAsync(service: ApiService, from: String?, to: String?): List<CoachMoney> = try { service.financeByCoach(from, to).items } catch (e: CancellationException) { throw e } catch (t: Throwable) { emptyList() }

package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

// Персонал; при ошибке — пустой список.
suspend fun staffAsync(service: ApiService): List<StaffMember> = try { service.staff().items } catch (e: CancellationException) { throw e } catch (t: Throwable) { emptyList() }

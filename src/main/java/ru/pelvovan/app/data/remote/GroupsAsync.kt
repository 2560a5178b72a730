package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

// Группы; при ошибке — пустой список.
suspend fun groupsAsync(service: ApiService): List<Group> = try { service.groups().items } catch (e: CancellationException) { throw e } catch (t: Throwable) { emptyList() }

package ru.pelvovan.app.data.remote

// Группы; при ошибке — пустой список.
suspend fun groupsAsync(service: ApiService): List<Group> = try { service.groups().items } catch (t: Throwable) { emptyList() }

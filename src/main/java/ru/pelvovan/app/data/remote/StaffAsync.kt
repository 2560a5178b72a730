package ru.pelvovan.app.data.remote

// Персонал; при ошибке — пустой список.
suspend fun staffAsync(service: ApiService): List<StaffMember> = try { service.staff().items } catch (t: Throwable) { emptyList() }

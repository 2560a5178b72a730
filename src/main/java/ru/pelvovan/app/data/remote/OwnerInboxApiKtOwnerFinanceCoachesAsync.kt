package ru.pelvovan.app.data.remote

/** Staff board members; an empty list if the request fails. */
suspend fun coachesAsync(service: ApiService): List<StaffBoardMember> = runCatching {
    // Any exception from this call ends as an empty list, never an error.
    service.staffBoard().items
}.getOrDefault(emptyList())

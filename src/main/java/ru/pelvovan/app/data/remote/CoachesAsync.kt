package ru.pelvovan.app.data.remote

import kotlin.coroutines.cancellation.CancellationException

/** Staff board members; an empty list if the request fails. */
suspend fun coachesAsync(service: ApiService): List<StaffBoardMember> = runCatching {
    // Any exception from this call ends as an empty list, never an error.
    service.staffBoard().items
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())

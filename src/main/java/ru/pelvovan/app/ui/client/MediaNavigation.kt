package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NotificationItem
import kotlin.coroutines.cancellation.CancellationException

/**
 * Looks a pushed notification up by [id] among the latest 200 notifications.
 * `null` when [id] is null, no notification has that id, or the call fails.
 */
suspend fun pushedNotification(api: ApiService, id: Long?): NotificationItem? {
    if (id == null) return null
    // Only the newest 200 are searched, so an older id returns null, just like a failed call.
    return runCatching { api.notifications(200).items.firstOrNull { it.id == id } }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
}

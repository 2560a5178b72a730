/*
 * Clears the client's notifications, either all or only the read ones, inside the view model
 * scope. On success it updates the state's list and message, then reloads notifications; on
 * failure it stores a user-facing error.
 */
package ru.pelvovan.app.ui.client

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.clearReadNotifications
import ru.pelvovan.app.data.remote.userMessage

/** Чистит уведомления клиента: прочитанные или все. */
fun ClientViewModel.clearNotifications(all: Boolean) = viewModelScope.launch {
    runCatching {
        // При полной очистке число удалённых не приходит, поэтому -1.
        if (all) {
            api.clearNotifications()
            -1
        } else {
            api.clearReadNotifications().removed
        }
    }.onSuccess { removed ->
        _state.update {
            // A partial clear keeps only the notifications with a null readAt, meaning the unread
            // ones.
            it.copy(
                notifications = if (all) emptyList() else it.notifications.filter { n -> n.readAt == null },
                message = when {
                    all -> "Сообщения удалены."
                    removed > 0 -> "Удалено: ${plural(removed, "сообщение", "сообщения", "сообщений")}."
                    else -> "Прочитанных не было."
                },
            )
        }
        // Refetches the list after the local update.
        loadNotifications()
    }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
}

package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.clearReadNotifications
import ru.pelvovan.app.data.remote.userMessage

/** Чистит уведомления клиента: прочитанные или все. */
suspend fun ClientViewModel.clearNotifications(all: Boolean) {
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
            // The local list is trimmed at once: emptied on a full clear, otherwise only items
            // without readAt are kept.
            it.copy(
                notifications = if (all) emptyList() else it.notifications.filter { n -> n.readAt == null },
                actionMessage = when {
                    // Checked before the count, since a full clear always reports -1.
                    all -> "Сообщения удалены."
                    removed > 0 -> "Удалено: ${removed.plural("сообщение", "сообщения", "сообщений")}."
                    else -> "Прочитанных не было."
                },
            )
        }
        // Runs only after a successful clear.
        loadNotifications()
    }.onFailure { e -> _state.update { it.copy(error = e.userMessage()) } }
}

package ru.pelvovan.app.ui.common

import ru.pelvovan.app.data.remote.ChatTeamMessage

/**
 * Состояние командного чата.
 */
data class TeamRoom(
    val open: Boolean = false,
    val messages: List<ChatTeamMessage> = emptyList(),
    val fresh: Int = 0,
    val loading: Boolean = false,
    val failed: Boolean = false,
    val error: String? = null,
    val cleared: Boolean = false,
    val sending: Boolean = false,
    /** Только что отправлено. */
    val sent: Boolean = false,
) {
    /** Индекс ПЕРВОГО непрочитанного, отсчитанный с конца (свои сообщения не считаются). */
    val firstFresh: Int
        get() {
            // -1 means no marker: nothing unread or no messages.
            if (fresh <= 0 || messages.isEmpty()) return -1
            var remaining = fresh
            for (i in messages.indices.reversed()) {
                // Own messages are skipped, so for [other, mine, other] with fresh=2 the result is
                // 0.
                if (!messages[i].mine) remaining -= 1
                if (remaining == 0) return i
            }
            // Fewer others' messages than fresh: point at the first one.
            return 0
        }
}

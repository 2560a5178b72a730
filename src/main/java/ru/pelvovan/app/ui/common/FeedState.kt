package ru.pelvovan.app.ui.common

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.NotificationItem

/**
 * Состояние ленты уведомлений.
 */
data class FeedState(
    val loading: Boolean = true,
    val items: List<NotificationItem> = emptyList(),
    /** Идентификаторы новых уведомлений. */
    val fresh: Set<Long> = emptySet(),
    val viewing: ViewedFile? = null,
    /** Отзыв с открытой панелью ответа (`null` — закрыта). */
    val replying: ReviewReplyState? = null,
    val notice: String? = null,
    val error: String? = null,
)

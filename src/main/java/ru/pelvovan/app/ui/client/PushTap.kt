package ru.pelvovan.app.ui.client

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Тап по push: полезная нагрузка кладётся сюда, наблюдатель читает [type] и забирает её через [consume].
 */
object PushTap {

    /** Тип уведомления, подставляемый, когда пришёл только [notificationId]. */
    const val FEED = "notification"

    private val _type = MutableStateFlow<String?>(null)
    val type: StateFlow<String?> = _type

    /** Дата в формате YYYY-MM-DD. Невалидное отбрасываем. */
    var date: String? = null
        private set

    var sessionId: String? = null
        private set

    var reviewId: String? = null
        private set

    var notificationId: Long? = null
        private set

    fun offer(
        type: String?,
        date: String? = null,
        sessionId: String? = null,
        reviewId: String? = null,
        notificationId: Long? = null,
    ) {
        // Blank type falls back to FEED only when notificationId is set; with neither, the call
        // returns and the previous payload stays.
        val t = type?.takeIf { it.isNotBlank() } ?: if (notificationId != null) FEED else null
        if (t == null) return
        // The regex checks shape only, so a well-formed but nonexistent calendar day still passes.
        this.date = date?.takeIf { Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) }
        this.sessionId = sessionId?.takeIf { it.isNotBlank() }
        this.reviewId = reviewId?.takeIf { it.isNotBlank() }
        this.notificationId = notificationId
        // Type is published last so an observer reacting to it already sees the other fields.
        _type.value = t
    }

    fun consume() {
        _type.value = null
        date = null
        sessionId = null
        reviewId = null
        notificationId = null
    }
}

package ru.pelvovan.app.data.remote

/**
 * When notificationIds is omitted, it holds only this warning's own id.
 */
data class CoachWarning(
    val id: Long,
    val sessionId: String?,
    val text: String,
    val late: Boolean = false,
    val notificationIds: List<Long> = listOf(id),
)

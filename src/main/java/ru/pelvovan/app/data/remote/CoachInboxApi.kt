package ru.pelvovan.app.data.remote

import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

/**
 * Чтение и разбор предупреждений о посещаемости из inbox-уведомлений
 * (`data.type == attendance_warning`).
 */

/**
 * Предупреждения о посещаемости (свежие сверху, по одному на bookingId, снятия убраны).
 * При непустом [sessionIds] учитываются только уведомления этих сессий.
 */
suspend fun ApiService.attendanceWarnings(sessionIds: Set<String> = emptySet()): List<CoachWarning> {
    val notifications = notifications(200).items
        .filter { it.data?.get("type") == "attendance_warning" }
        .filter { sessionIds.isEmpty() || it.data?.get("sessionId") in sessionIds }
    // Уже встреченные bookingId; уведомления без bookingId не схлопываются
    val late = mutableSetOf<String>()
    // Уведомления по каждому bookingId
    val affected = notifications.groupBy { it.data?.get("bookingId") }
    // Sorting by descending id before the bookingId check means the highest id of each booking is
    // the one kept.
    return notifications
        .sortedByDescending { it.id }
        .mapNotNull { n ->
            val data = n.data ?: emptyMap()
            val bookingId = data["bookingId"]
            // Из уведомлений одной записи остаётся только самое свежее
            if (bookingId != null && !late.add(bookingId)) return@mapNotNull null
            // Снятие предупреждения: kind == unwarn или, без kind, по тексту
            val isUnwarn = data["kind"] == "unwarn" || (
                data["kind"] == null
                    && (n.body.contains("не опоздает") || n.body.contains("всё-таки придёт"))
                )
            // The unwarn test runs after deduplication, so if a booking's newest notification is
            // an unwarn, its older warnings are dropped too.
            if (isUnwarn) return@mapNotNull null
            // The ids cover every notification of the booking, unwarns included, so removal clears
            // them all.
            CoachWarning(
                n.id,
                data["sessionId"],
                n.body,
                // Без kind опоздание определяется по тексту
                when (val kind = data["kind"]) {
                    // Texts with "не опоздает" were already filtered as unwarns.
                    null -> n.body.contains("опозда")
                    else -> kind == "late"
                },
                bookingId?.let { affected[it] }?.map { it.id } ?: listOf(n.id),
            )
        }
}

/** Удаляет все уведомления этих предупреждений; уже удалённые (404) пропускаются. */
suspend fun ApiService.removeAttendanceWarnings(warnings: Collection<CoachWarning>) =
    warnings.flatMap { it.notificationIds }.distinct().forEach { id ->
        try {
            // Any error other than 404 stops the remaining deletions.
            removeNotification(id.toString())
        } catch (ignored: ResponseException) {
            // 404: уведомления уже нет
            if (ignored.response.status.value != HttpStatusCode.NotFound.value) throw ignored
        }
    }

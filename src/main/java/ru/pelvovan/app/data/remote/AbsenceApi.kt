/*
 * Coach absence endpoints, written as extension functions on ApiService that call its Ktor client
 * and decode each response body into a typed result. Reporting and resolving both post a request
 * object whose note is trimmed, and a blank note becomes null. A lenient ISO-8601 parser returns
 * null instead of throwing.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.Instant

/**
 * Plain string values with no enum behind them, and nothing here checks that resolveAbsence's
 * outcome is one of them.
 */
const val ABSENCE_CLOSED = "closed"
const val ABSENCE_NEVER = "never"
const val ABSENCE_NOTE = "note"
const val ABSENCE_SEEN = "seen"
const val ABSENCE_STREAK = "streak"
const val ABSENCE_TRANSFERRED = "transferred"
const val ABSENCE_WILL_ATTEND = "will_attend"

/**
 * Парсит ISO-8601 дату/время через kotlin.time.Instant.parse.
 * При неудаче вернём null.
 */
internal fun String.instantOrNull(): Instant? =
    runCatching { Instant.parse(this) }.getOrNull()

/** GET coach/absence-flags. */
suspend fun ApiService.absenceFlags(): AbsenceFlagsResponse =
    client.get("coach/absence-flags").body()

/** POST coach/absence-reports — сообщить об отсутствии; пустая заметка не отправляется. */
suspend fun ApiService.reportAbsence(athleteId: String, note: String?): AbsenceReportSent =
    client.post("coach/absence-reports") {
        // A note of "  " trims to empty and is sent as null, not as a blank string.
        setBody(
            AbsenceReportRequest(
                athleteId = athleteId,
                note = note?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
    }.body()

/** GET coach/absence-reports — обращения этого тренера. */
suspend fun ApiService.myAbsenceReports(): CoachAbsenceReports =
    client.get("coach/absence-reports").body()

/** POST absence-reports/{id}/resolve — закрыть обращение с указанным исходом. */
suspend fun ApiService.resolveAbsence(
    requestId: String,
    outcome: String,
    note: String?,
): AbsenceResolved =
    client.post("absence-reports/$requestId/resolve") {
        // Same note handling as reportAbsence, so " late " is sent as "late".
        setBody(
            AbsenceResolveRequest(
                outcome = outcome,
                note = note?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
    }.body()

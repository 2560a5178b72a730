/*
 * Extension functions on ApiService that turn staff actions into HTTP calls through its client:
 * certificates, athlete documents, groups, chat, coaches, dashboard attention, events, the hall
 * board, notifications and parent logins. Most build one request, add query parameters or a
 * request object through setBody, then either decode the response with body() into a typed model,
 * read it as a ByteArray for exports, or hand back the raw HttpResponse. Nothing here keeps state;
 * the only shared piece is ApiService.client. The file's last function takes the service as an
 * argument instead of as a receiver.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

// --- certificates: staff ---

suspend fun ApiService.certificateArchive(query: String? = null): StaffCertificatesResponse =
    client.get("certificates/history") {
        // A null or blank query sends no q parameter at all, so "  " behaves the same as no
        // filter.
        query?.takeIf { it.isNotBlank() }?.let { parameter("q", it) }
    }.body()

/** Превью сертификата по его id. */
suspend fun ApiService.certificatePreview(id: String): CertPreview =
    client.get("certificates/$id/preview").body()

/**
 * Returns the raw HttpResponse and decodes no body; the two dates go as strings inside
 * SickDatesRequest.
 */
suspend fun ApiService.setSickDates(id: String, from: String, to: String): HttpResponse =
    client.post("certificates/$id/dates") { setBody(SickDatesRequest(from, to)) }

suspend fun ApiService.reviewCertificate(id: String, body: StaffReviewRequest?): ReviewResult =
    client.post("certificates/$id/review") {
        // The body is nullable and is passed to setBody exactly as received.
        setBody(body)
    }.body()

/**
 * Unlike clearCertificateHistory below, this delete hands back the raw response instead of
 * decoding a typed result.
 */
suspend fun ApiService.deleteCertificate(id: String): HttpResponse = client.delete("certificates/$id")
suspend fun ApiService.clearCertificateHistory(): RemovedResponse =
    client.delete("certificates/history").body()

// Staff-flow helpers. They build their requests straight on the raw client
// and read the response back as a typed body.

// ── Certificates ────────────────────────────────────────────────────────────

/** Fetches the preview of a certificate reopen without applying it. */
suspend fun ApiService.reopenPreview(id: String): ReopenPreview =
    client.get { url("certificates/$id/reopen") }.body()

/** Applies the reopen and returns the outcome. */
suspend fun ApiService.reopenCertificate(id: String): ReopenResult =
    client.post { url("certificates/$id/reopen") }.body()

// ── Sanction / clearance ────────────────────────────────────────────────────

suspend fun ApiService.revokeClearance(athleteId: String): RevokedResponse =
    client.post { url("certificates/clearance/$athleteId/revoke") }.body()

// ── Athlete document package ────────────────────────────────────────────────

suspend fun ApiService.staffDocuments(athleteId: String): StaffDocuments =
    client.get { url("documents/athlete/$athleteId") }.body()

/**
 * A POST with no request body; the path alone names the athlete to restore.
 */
suspend fun ApiService.restoreAthlete(athleteId: String): AthleteRestored =
    client.post("staff/athletes/$athleteId/restore")
        .body()

suspend fun ApiService.clearAthleteHistory(athleteId: String): HistoryCleared =
    client.delete("staff/athletes/$athleteId/history")
        .body()

/**
 * The whole export is read into memory as one ByteArray; nothing is streamed.
 */
suspend fun ApiService.clientsCsv(): ByteArray =
    client.get("staff/clients/export").body()

suspend fun ApiService.groupsCsv(): ByteArray =
    client.get("groups/export").body()

/**
 * Reopening is a PATCH that sets active = true on the group; there is no dedicated reopen path for
 * groups.
 */
suspend fun ApiService.reopenGroup(groupId: String): HttpResponse =
    client.patch("groups/$groupId") {
        setBody(GroupActiveRequest(active = true))
    }

/** Полностью стереть группу навсегда. */
suspend fun ApiService.purgeGroup(groupId: String): GroupPurged =
    client.delete("groups/$groupId/forever").body()

// ── support chat ──────────────────────────────

/** Все чат-треды. */
suspend fun ApiService.chatThreads(): ChatThreadsResponse =
    client.get("chat/threads").body()

/** Thread of messages с конкретным клиентом. */
suspend fun ApiService.chatThread(clientId: String): ChatResponse =
    client.get("chat/$clientId").body()

/** Отправить сообщение в чат. */
suspend fun ApiService.replyToClient(clientId: String, text: String): HttpResponse =
    client.post("chat/$clientId") { setBody(TextRequest(text)) }

/** Очистить чат с клиентом. */
suspend fun ApiService.clearChatThread(clientId: String): ChatClearResponse =
    client.delete("chat/$clientId").body()

suspend fun ApiService.staffCoaches(): StaffCoachList =
    client.get { url("staff/coaches") }.body()

/** Поставить/снять/сменить пометку тренера. */
suspend fun ApiService.setCoachMark(coachId: String, mark: String?): CoachMarkResponse =
    client.patch {
        // Setting url() inside the builder gives the same relative path that the string overloads
        // pass directly.
        url("staff/coaches/$coachId/mark")
        setBody(CoachMarkRequest(mark))
    }.body()

suspend fun ApiService.attention(): AttentionResponse =
    client.get { url("dashboard/attention") }.body()

suspend fun ApiService.attentionHandled(kind: String, athleteIds: List<String>): HandledResponse =
    client.post {
        url("dashboard/attention/handled")
        setBody(HandledRequest(kind, athleteIds))
    }.body()

suspend fun ApiService.broadcast(
    athleteIds: List<String>,
    text: String,
): MessageResponse = client.post("messages") {
    // Named arguments keep ids and text from being swapped, since the request takes both.
    setBody(BroadcastRequest(athleteIds = athleteIds, text = text))
}.body()

suspend fun ApiService.staffEvents(): StaffEventsResponse =
    client.get("events").body()

suspend fun ApiService.eventRoster(id: String): EventRoster =
    client.get("events/$id").body()

suspend fun ApiService.createEvent(body: EventForm): EventCreated =
    client.post("events") { setBody(body) }.body()

/**
 * Reuses the same EventForm as createEvent, but returns the raw response instead of decoding
 * EventCreated.
 */
suspend fun ApiService.editEvent(id: String, body: EventForm): HttpResponse =
    client.patch("events/$id") { setBody(body) }

suspend fun ApiService.deleteEvent(id: String): HttpResponse =
    client.delete("events/$id")

/**
 * The POST carries an EmptyBody object rather than no body; unmarkEventPaid removes the mark with
 * a DELETE on the same path.
 */
suspend fun ApiService.markEventPaid(id: String, athleteId: String): HttpResponse =
    client.post("events/$id/paid/$athleteId") { setBody(EmptyBody()) }

suspend fun ApiService.unmarkEventPaid(id: String, athleteId: String): HttpResponse =
    client.delete("events/$id/paid/$athleteId")

/** Downloads the event receipts as a PDF, optionally limited to one athlete. */
suspend fun ApiService.eventReceipts(id: String, athleteId: String? = null): ByteArray =
    client.get("events/$id/receipts.pdf") { if (athleteId != null) parameter("athlete", athleteId) }.body()

/**
 * The season parameter is added only when it is non-null, so null asks without a season filter.
 */
suspend fun ApiService.hallBoard(season: String? = null): HallBoard =
    client.get("hall") { if (season != null) parameter("season", season) }.body()

// ── Номинации ──

suspend fun ApiService.nominations(): NominationsResponse =
    client.get("hall/nominations").body()

suspend fun ApiService.addNomination(body: NominationForm): HttpResponse =
    client.post("hall/nominations") { setBody(body) }

suspend fun ApiService.editNomination(id: String, body: NominationForm): HttpResponse =
    client.patch("hall/nominations/$id") { setBody(body) }

suspend fun ApiService.deleteNomination(id: String): HttpResponse =
    client.delete("hall/nominations/$id")

/**
 * Ktor's parameter() skips null values, so either filter is left out of the query when it is null.
 */
suspend fun ApiService.hallCandidates(season: String?, nomination: String?): CandidatesResponse =
    client.get("hall/candidates") {
        parameter("season", season)
        parameter("nomination", nomination)
    }.body()

/**
 * No return type is declared, so the function returns the HttpResponse from post.
 */
suspend fun ApiService.awardTitle(body: AwardTitleRequest) = client.post("hall") {
    setBody(body)
}

suspend fun ApiService.removeTitle(id: String) = client.delete("hall/$id")

/**
 * A null season adds no season parameter, because parameter() ignores null.
 */
suspend fun ApiService.hallCsv(season: String?): ByteArray =
    client.get("hall/export.csv") { parameter("season", season) }.body()

/**
 * Sent as a POST with an EmptyBody, and the reply is decoded as RemovedResponse.
 */
suspend fun ApiService.clearReadNotifications(): RemovedResponse =
    client.post("notifications/clear") { setBody(EmptyBody()) }.body()

/** Число непрочитанных уведомлений: считаем `readAt == null`; при ошибке — 0. */
suspend fun ApiService.unreadNotifications(): Int = runCatching {
    // Counts items whose readAt is null in the list from notifications(200), so the count can
    // never exceed that list's size; any exception from the call or from decoding is turned into 0
    // by runCatching.
    notifications(200).items.count { it.readAt == null }
}.getOrDefault(0)

/** GET файла с MIME-типом из заголовка ответа. */
suspend fun ApiService.fileWithMime(path: String): Pair<ByteArray, String> {
    val resp = client.get(path)
    // With no Content-Type header, the MIME type falls back to application/octet-stream.
    val mime = resp.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
    // Parameters after ';' are dropped, so "text/csv; charset=utf-8" becomes "text/csv"; the body
    // is read whole as bytes.
    return resp.body<ByteArray>() to mime.substringBefore(';').trim()
}

// ── Вход родителя: временный пароль и номер для входа ──────────────────────

suspend fun ApiService.resetUserPassword(userId: String): PasswordResetResponse =
    client.post("staff/users/$userId/password-reset").body()

/**
 * The new phone goes in LoginPhoneRequest, and the reply is decoded as LoginPhoneResponse.
 */
suspend fun ApiService.changeLoginPhone(userId: String, phone: String): LoginPhoneResponse =
    client.post("staff/users/$userId/login-phone") { setBody(LoginPhoneRequest(phone)) }.body()

/** Кто из родителей заходит в приложение и с какой версией. */
suspend fun appPresence(api: ApiService): AppPresenceResponse =
    api.client.get("staff/app-presence").body()

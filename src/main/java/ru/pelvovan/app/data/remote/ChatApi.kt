/*
 * Wraps chat HTTP endpoints as suspend extension functions on ApiService, each sending one request
 * through its shared client and decoding the response body into the declared result type. The
 * calls group by path prefix: branch messages, per-message actions, staff and team channels, coach
 * peers and search. Identifiers go either in the path or in query parameters, while message text
 * and routing data travel in request body objects. No state is kept between calls, so they can be
 * made in any order.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

const val CHAT_FORWARDED_TO_SUPPORT = "support"

suspend fun ApiService.chatBranches(): ChatBranchList =
    client.get("chat/branches").body()

/**
 * A null athleteId leaves out the athlete_id query parameter entirely, so kind "k" alone produces
 * chat/branch?kind=k.
 */
suspend fun ApiService.chatBranch(kind: String, athleteId: String? = null): ChatBranchPage =
    client.get("chat/branch") {
        parameter("kind", kind)
        athleteId?.let { parameter("athlete_id", it) }
    }.body()

suspend fun ApiService.chatSend(
    kind: String,
    text: String,
    athleteId: String? = null,
    sessionId: String? = null,
    bookingId: String? = null,
): ChatActionResponse =
    client.post("chat/branch") {
        // The constructor receives its arguments by position as kind, athleteId, text, sessionId,
        // bookingId, which is not this function's parameter order. Because all of them are
        // strings, a change to the constructor's order would swap values without a compile error.
        setBody(ChatSendRequest(kind, athleteId, text, sessionId, bookingId))
    }.body()

/** Очистить ветку по её kind; `athlete_id` передаётся, только если задан. */
suspend fun ApiService.chatClearBranch(kind: String, athleteId: String? = null): ChatClearResponse =
    client.delete("chat/branch") {
        parameter("kind", kind)
        athleteId?.let { parameter("athlete_id", it) }
    }.body()

suspend fun ApiService.chatClearStaff(): ChatClearResponse =
    client.delete("chat/staff").body()

suspend fun ApiService.chatAck(messageId: String): ChatActionResponse =
    client.post("chat/$messageId/ack").body()

suspend fun ApiService.chatForward(messageId: String): ChatActionResponse =
    client.post("chat/$messageId/forward").body()

/**
 * Uses the same chat/{id}/to-support path template as chatToSupport, but here the segment is a
 * message id and the response is decoded as ChatActionResponse.
 */
suspend fun ApiService.chatCoachToSupport(messageId: String): ChatActionResponse =
    client.post("chat/$messageId/to-support").body()

/** Эскалация диалога со спортсменом в поддержку. */
suspend fun ApiService.chatEscalate(
    athleteId: String,
    reason: String? = null,
): ChatActionResponse =
    client.post("chat/escalate") {
        setBody(ChatEscalateRequest(athleteId, reason))
    }.body()

/** Перевод диалога клиента в поддержку. */
suspend fun ApiService.chatToSupport(clientId: String): ChatToSupportResponse =
    client.post("chat/$clientId/to-support").body()

/** Перевод диалога клиента к тренеру через `chat/{clientId}/to-coach`. */
suspend fun ApiService.chatToCoach(
    clientId: String,
    athleteId: String,
): ChatToCoachResponse =
    client.post("chat/$clientId/to-coach") {
        // The client id travels in the path, while the athlete id goes in the request body.
        setBody(ChatToCoachRequest(athleteId = athleteId))
    }.body()

suspend fun ApiService.chatCoach(): ChatCoachList =
    client.get("chat/coach").body()

suspend fun ApiService.chatStaff(): ChatStaffPage =
    client.get("chat/staff").body()

suspend fun ApiService.chatStaffSend(text: String): ChatActionResponse =
    client.post("chat/staff") {
        setBody(ChatStaffRequest(text))
    }.body()

suspend fun ApiService.chatStaffThreads(): ChatStaffThreadList =
    client.get("chat/staff/threads").body()

/**
 * The same chat/staff/{coachId} path serves reading, replying and clearing, told apart only by
 * GET, POST or DELETE.
 */
suspend fun ApiService.chatStaffThread(coachId: String): ChatStaffPage =
    client.get("chat/staff/$coachId").body()

suspend fun ApiService.chatStaffReply(coachId: String, text: String): ChatActionResponse =
    client.post("chat/staff/$coachId") { setBody(ChatStaffRequest(text)) }.body()

suspend fun ApiService.chatClearStaffThread(coachId: String): ChatClearResponse =
    client.delete("chat/staff/$coachId").body()

suspend fun ApiService.chatTeam(): ChatTeamPage =
    client.get("chat/team").body()

suspend fun ApiService.chatTeamSend(text: String): ChatActionResponse =
    client.post("chat/team") { setBody(ChatTeamRequest(text)) }.body()

suspend fun ApiService.chatTeamClear(): ChatClearResponse =
    client.delete("chat/team").body()

suspend fun ApiService.chatPeers(): ChatPeerList =
    client.get("chat/peers").body()

suspend fun ApiService.chatPeer(coachId: String): ChatPeerPage =
    client.get("chat/peer/$coachId").body()

suspend fun ApiService.chatPeerSend(coachId: String, text: String): ChatActionResponse =
    client.post("chat/peer/$coachId") { setBody(ChatPeerRequest(text)) }.body()

suspend fun ApiService.chatSearch(q: String): ChatSearchResponse =
    client.get("chat/search") {
        // Ktor URL-encodes the query value, so spaces or symbols in q reach the server as a single
        // parameter.
        parameter("q", q)
    }.body()

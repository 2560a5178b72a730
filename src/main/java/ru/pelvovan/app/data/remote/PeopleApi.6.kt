package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

suspend fun ApiService.broadcast(
    athleteIds: List<String>,
    text: String,
): MessageResponse = client.post("messages") {
    setBody(BroadcastRequest(athleteIds = athleteIds, text = text))
}.body()

suspend fun ApiService.staffEvents(): StaffEventsResponse =
    client.get("events").body()

suspend fun ApiService.eventRoster(id: String): EventRoster =
    client.get("events/$id").body()

suspend fun ApiService.createEvent(body: EventForm): EventCreated =
    client.post("events") { setBody(body) }.body()

/**
 * Returns the raw response without reading a body, so callers must check the status themselves;
 * deleteEvent and markEventPaid work the same way.
 */
suspend fun ApiService.editEvent(id: String, body: EventForm): HttpResponse =
    client.patch("events/$id") { setBody(body) }

suspend fun ApiService.deleteEvent(id: String): HttpResponse =
    client.delete("events/$id")

/**
 * Both ids travel in the path; the request still sends an EmptyBody object.
 */
suspend fun ApiService.markEventPaid(id: String, athleteId: String): HttpResponse =
    client.post("events/$id/paid/$athleteId") { setBody(EmptyBody()) }

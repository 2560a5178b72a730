/*
 * Extension functions on ApiService wrap the coach-side event endpoints, each sending one request
 * through its client to a relative path and reading the response body as the declared result type.
 * Marking and unmarking payment share one path and differ only by POST versus DELETE.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url

/** Список моих тренировок как тренера. */
suspend fun ApiService.coachEvents(): CoachEventsResponse =
    client.get { url("events/coach/mine") }.body()

/** Ростер одной тренировки для тренера. */
suspend fun ApiService.coachEventRoster(id: String): CoachEventRoster =
    client.get { url("events/$id/coach") }.body()

/** Отметить «Получено» с указанной суммой. */
suspend fun ApiService.coachEventPaid(id: String, athleteId: String, amount: Int): CoachPaidResult =
    client.post {
        // coachEventUnpaid targets this same path with DELETE, so the two calls undo each other.
        url("events/$id/coach-paid/$athleteId")
        // The amount goes in the body as CoachPaidRequest, not in the path.
        setBody(CoachPaidRequest(amount))
    }.body()

/** Отменить «Получено». */
suspend fun ApiService.coachEventUnpaid(id: String, athleteId: String): CoachUnpaidResult =
    client.delete { url("events/$id/coach-paid/$athleteId") }.body()

package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url

suspend fun ApiService.staffCoaches(): StaffCoachList =
    client.get { url("staff/coaches") }.body()

/** Поставить/снять/сменить пометку тренера. */
suspend fun ApiService.setCoachMark(coachId: String, mark: String?): CoachMarkResponse =
    client.patch {
        url("staff/coaches/$coachId/mark")
        // A null mark is still put into the request body here rather than left out.
        setBody(CoachMarkRequest(mark))
    }.body()

suspend fun ApiService.attention(): AttentionResponse =
    client.get { url("dashboard/attention") }.body()

suspend fun ApiService.attentionHandled(kind: String, athleteIds: List<String>): HandledResponse =
    client.post {
        url("dashboard/attention/handled")
        // One request covers every listed athlete for the given kind; an empty list is still
        // posted.
        setBody(HandledRequest(kind, athleteIds))
    }.body()

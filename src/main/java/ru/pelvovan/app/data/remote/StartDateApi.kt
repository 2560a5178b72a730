package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/** GET /staff/athletes/{id}/start-date — the athlete's start date. */
suspend fun ApiService.athleteStartDate(athleteId: String): StartDateFacts =
    client.get("staff/athletes/$athleteId/start-date").body()

/** POST /staff/athletes/{id}/start-date — changes the athlete's start date. */
suspend fun ApiService.changeStartDate(athleteId: String, body: StartDateRequest): StartDateDone =
    client.post("staff/athletes/$athleteId/start-date") {
        // Ktor serializes this object only if the client has content negotiation installed;
        // otherwise sending a non-text body fails.
        setBody(body)
    }.body()

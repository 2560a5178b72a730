package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Returns the raw response without decoding a body, so callers read the status themselves; the
 * same holds for the nomination add, edit and delete calls.
 */
suspend fun ApiService.unmarkEventPaid(id: String, athleteId: String): HttpResponse =
    client.delete("events/$id/paid/$athleteId")

/** Downloads the event receipts as a PDF, optionally limited to one athlete. */
suspend fun ApiService.eventReceipts(id: String, athleteId: String? = null): ByteArray =
    client.get("events/$id/receipts.pdf") { if (athleteId != null) parameter("athlete", athleteId) }.body()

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

suspend fun ApiService.hallCandidates(season: String?, nomination: String?): CandidatesResponse =
    client.get("hall/candidates") {
        // Ktor's parameter() skips a null value, so a missing season or nomination leaves the key
        // out of the query instead of sending an empty value.
        parameter("season", season)
        parameter("nomination", nomination)
    }.body()

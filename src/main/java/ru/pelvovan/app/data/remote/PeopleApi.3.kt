package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

suspend fun ApiService.restoreAthlete(athleteId: String): AthleteRestored =
    client.post("staff/athletes/$athleteId/restore")
        .body()

suspend fun ApiService.clearAthleteHistory(athleteId: String): HistoryCleared =
    client.delete("staff/athletes/$athleteId/history")
        .body()

/**
 * Read as raw bytes, so no charset decoding happens here.
 */
suspend fun ApiService.clientsCsv(): ByteArray =
    client.get("staff/clients/export").body()

suspend fun ApiService.groupsCsv(): ByteArray =
    client.get("groups/export").body()

/**
 * Returns the raw response undecoded, so the caller reads the status and body itself.
 */
suspend fun ApiService.reopenGroup(groupId: String): HttpResponse =
    client.patch("groups/$groupId") {
        // Reopening is a PATCH of the group with isActive set to true.
        setBody(GroupActiveRequest(isActive = true))
    }

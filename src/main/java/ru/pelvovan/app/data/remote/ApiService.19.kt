package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

class ApiService(private val client: HttpClient) {

    // Substitutions
    suspend fun freeCoaches(fromDate: String, toDate: String): FreeCoachesResponse =
        client.get("substitutions/free") {
            parameter("from_date", fromDate)
            parameter("to_date", toDate)
        }.body()

    /**
     * Same endpoint as freeCoaches, but filtered by one session instead of a date range; the two
     * filters are never sent together here.
     */
    suspend fun freeCoachesFor(sessionId: String): FreeCoachesResponse =
        client.get("substitutions/free") { parameter("session_id", sessionId) }.body()

    suspend fun offerSubstitution(body: SubstitutionRequest): HttpResponse =
        client.post("substitutions") { setBody(body) }

    /**
     * These actions return the raw response without reading a body, so callers must check the
     * status themselves.
     */
    suspend fun acceptSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/accept")

    suspend fun declineSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/decline")

    /**
     * Cancelling sends DELETE on the substitution itself rather than posting an action.
     */
    suspend fun cancelSubstitution(id: String): HttpResponse =
        client.delete("substitutions/$id")

    suspend fun hideSubstitution(id: String): HttpResponse =
        client.post("substitutions/$id/hide")

    /**
     * Unlike hideSubstitution, this reads a HiddenResponse body.
     */
    suspend fun hideFinishedSubstitutions(): HiddenResponse =
        client.post("substitutions/hide-finished").body()

    // Visits

    suspend fun history(athleteId: String): HistoryResponse =
        client.get("visits/history/$athleteId").body()
}

package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths have no leading slash, so they resolve against the base URL configured on the given
 * client.
 */
class ApiService(
    private val client: HttpClient,
) {
    // Shift
    suspend fun shift(): ShiftState = client.get("staff/shift").body()
    /**
     * These return the raw response undecoded, so callers must check the status themselves.
     */
    suspend fun startShift(): HttpResponse = client.post("staff/shift/start")
    suspend fun endShift(): HttpResponse = client.post("staff/shift/end")

    // Dashboard
    suspend fun summary(): Summary = client.get("dashboard/summary").body()
    suspend fun ownerSummary(): OwnerSummary = client.get("dashboard/owner").body()
    suspend fun lanes(): LanesResponse = client.get("dashboard/lanes").body()
    suspend fun missing(): MissingResponse = client.get("dashboard/missing").body()

    // Sessions
    suspend fun cancelSession(id: String, body: CancelRequest): HttpResponse = client.post("sessions/$id/cancel") { setBody(body) }
}

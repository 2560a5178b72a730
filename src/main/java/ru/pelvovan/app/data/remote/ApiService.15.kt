package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Methods returning HttpResponse leave checking the status to the caller. The others decode the
 * body into their response type, and that call throws if the body cannot be read as that type.
 */
class ApiService(
    private val client: HttpClient,
) {
    // coach — change group capacity
    suspend fun setGroupCapacity(groupId: String, capacity: Int): GroupCapacityResponse =
        client.patch("groups/$groupId/capacity") {
            setBody(GroupCapacityRequest(capacity))
        }.body()

    /**
     * share is optional and reaches GroupLanesRequest unchanged, including when it is null.
     */
    suspend fun setGroupLanes(
        groupId: String,
        lanes: Int,
        share: List<LaneShareAnswer>? = null,
    ): GroupLanesResponse =
        client.patch("groups/$groupId") {
            setBody(GroupLanesRequest(lanes, share))
        }.body()

    // coach — close group
    suspend fun closeGroup(groupId: String): HttpResponse =
        client.delete("groups/$groupId")

    // staff — edit / archive athlete
    suspend fun editAthlete(athleteId: String, body: EditAthleteRequest): HttpResponse =
        client.patch("staff/athletes/$athleteId") { setBody(body) }

    /**
     * This uses the same path as editAthlete but with DELETE.
     */
    suspend fun archiveAthlete(athleteId: String): HttpResponse =
        client.delete("staff/athletes/$athleteId")

    // edit own profile
    suspend fun editProfile(body: ProfileRequest): HttpResponse =
        client.patch("me") { setBody(body) }

    // certificate history, optionally filtered by a search query
    suspend fun certificateHistory(query: String? = null): CertificatesResponse =
        client.get("certificates/history") {
            // A null query leaves the q parameter out of the request, so the whole history is
            // asked for.
            if (query != null) parameter("q", query)
        }.body()

    // requests filtered by status
    suspend fun requestsByStatus(status: String): RequestsResponse =
        client.get("requests") { parameter("status", status) }.body()

    // coach — expel athlete from group
    suspend fun expel(groupId: String, athleteId: String): HttpResponse =
        client.delete("groups/$groupId/members/$athleteId")
}

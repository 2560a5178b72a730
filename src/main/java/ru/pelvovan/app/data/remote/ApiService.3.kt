package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths have no host or leading slash, so they resolve against the base URL the client is set up
 * with.
 */
class ApiService(private val client: HttpClient) {

    // ── Visits / Plan ──

    /** GET /visits/my — 我的出勤时间线。 */
    suspend fun myVisits(days: Int = 21): VisitsResponse =
        client.get("visits/my") {
            parameter("days", days)
        }.body()

    /** GET /visits/plan/{athleteId} — 该达人的排期。 */
    suspend fun plan(athleteId: String): PlanResponse =
        client.get("visits/plan/$athleteId").body()

    /** POST /visits/plan — 添加排期。 */
    suspend fun addToPlan(body: PlanRequest): HttpResponse =
        client.post("visits/plan") {
            // The raw response is returned undecoded, so callers read the status themselves.
            setBody(body)
        }

    // ── Account Deletion ──
    suspend fun deletionPreview(): AccountDeletionView = client.get("me/deletion").body()
    /**
     * The request body may be null; it is passed to setBody unchanged.
     */
    suspend fun deleteAccount(body: AccountDeleteRequest?): AccountDeleted =
        client.post("me/deletion") {
            setBody(body)
        }.body()

    // ── 我的达人 ──
    suspend fun athletes(): AthletesResponse = client.get("me/athletes").body()

    /** DELETE /me/athletes/{id} — 移除达人。 */
    suspend fun removeAthlete(id: String): HttpResponse =
        client.delete("me/athletes/$id")
}

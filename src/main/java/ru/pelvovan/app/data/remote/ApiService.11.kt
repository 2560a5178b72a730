package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class ApiService(private val client: HttpClient) {

    // ── Приложение ─────────────────────────────────────────────────────────

    suspend fun appRelease(): AppRelease =
        client.get("app/release") {
            header("X-Pool-Background", "1")
        }.body()

    // APK приходит целиком; имя файла в Content-Disposition должно совпасть
    // с запрошенной версией, иначе — IllegalStateException.
    suspend fun appApk(version: String): ByteArray {
        val response = client.get("app/apk") {
            // This timeout applies only to this call, since the whole APK is read into memory.
            timeout {
                requestTimeoutMillis = 300_000  // 5 мин
            }
        }
        // The header must match this exact string, so a missing header, an unquoted file name or
        // any extra parameter also fails the check before the body is read.
        check(response.headers[HttpHeaders.ContentDisposition] == "attachment; filename=\"pool-$version.apk\"")
        return response.body()
    }

    // ── Заявки ─────────────────────────────────────────────────────────────

    suspend fun requests(): RequestsResponse =
        client.get("requests").body()

    suspend fun myRequests(): RequestsResponse =
        client.get("requests/mine").body()

    suspend fun createRequest(body: NewRequest): RequestCreated =
        client.post("requests") { setBody(body) }.body()

    // Краткая форма: остальные поля NewRequest — по умолчанию.
    suspend fun createRequest(
        kind: String,
        athleteId: String,
        groupId: String? = null,
        targetSubscriptionId: String? = null,
    ): RequestCreated =
        createRequest(NewRequest(kind = kind, groupId = groupId, athleteId = athleteId,
            targetSubscriptionId = targetSubscriptionId))

    /**
     * Returns the raw response without reading a body, so the caller decides what the status
     * means.
     */
    suspend fun submitRequest(id: String): HttpResponse =
        client.post("requests/$id/submit")
}

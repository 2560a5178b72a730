package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

class ApiService(private val client: HttpClient) {
    suspend fun notifications(limit: Int? = null): NotificationsResponse =
        client.get("notifications") {
            // A null limit adds no "limit" query parameter at all.
            if (limit != null) parameter("limit", limit)
        }.body()

    /* ---------- ===== ДОКУМЕНТЫ ===== ---------- */

    /** Список документов спортсмена. */
    suspend fun documents(athleteId: String): DocumentsResponse =
        client.get("documents/athlete/$athleteId").body()

    /** Сохранить/обновить данные документов. */
    suspend fun saveDocuments(
        athleteId: String,
        data: Map<String, String>,
        updatedAt: String? = null,
    ): DocumentsSaveResponse =
        client.put("documents/athlete/$athleteId") {
            setBody(DocumentsSaveRequest(data = data, document_updated_at = updatedAt))
        }.body()

    /** Скачать документ. Возвращает (bytes, contentType без параметров). */
    suspend fun documentBytes(athleteId: String, kind: String): Pair<ByteArray, String> {
        val resp: HttpResponse = client.get("documents/athlete/$athleteId/$kind")
        // A response with no Content-Type header is reported as generic binary data.
        val ct = resp.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
        // Parameters after ';' are dropped, so "application/pdf; charset=binary" becomes
        // "application/pdf"; a value without ';' is only trimmed.
        return resp.call.body<ByteArray>() to ct.substringBefore(';').trim()
    }
}

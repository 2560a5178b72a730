package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import ru.pelvovan.app.PickedFile

class ApiService(private val http: HttpClient) {

    // ── Сертификаты / проверка допуска ──
    // API contract: GET /certificates/pending.
    suspend fun pendingCertificates(): CertificatesResponse =
        // Возвращаем весь объект-обёртку CertificatesResponse.
        http.get("certificates/pending").body()

    // API contract: POST /certificates/{id}/review; возвращает сырой HttpResponse.
    suspend fun review(id: String, body: ReviewRequest): HttpResponse =
        http.post("certificates/$id/review") { setBody(body) }

    /**
     * This uses the same CertificatesResponse wrapper as pendingCertificates.
     */
    suspend fun clearance(): CertificatesResponse = http.get("certificates/clearance").body()

    /**
     * Like review, this returns the raw response, so the caller must check the status.
     */
    suspend fun paperCertificate(body: PaperCertRequest): HttpResponse =
        http.post("certificates/paper") { setBody(body) }

    // ── Upload файла ──
    // API contract: POST /files via multipart/form-data. Parts: `kind` plus `file`
    // with the file bytes, its content type and its name.
    //
    // Таймаут запроса задаётся параметром (по умолчанию 180с), таймаут сокета — 60с.
    suspend fun uploadFile(
        file: PickedFile,
        kind: String,
        timeoutMillis: Long = 180_000,
    ): UploadedFile {
        val multipart = MultiPartFormDataContent(
            formData {
                // Имя поля — первый аргумент append.
                append("kind", kind)
                append(
                    key = "file",
                    value = file.bytes,
                    headers = Headers.build {
                        append(HttpHeaders.ContentType, file.mime)
                        // The file name sent to the server comes only from this header.
                        append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                    },
                )
            },
        )
        return http.post("files") {
            timeout {
                // The request timeout covers the whole call, including the response; the default
                // of 180_000 ms is 3 minutes.
                requestTimeoutMillis = timeoutMillis
                // The socket timeout is separate from the request timeout: an upload that keeps
                // sending data may run up to timeoutMillis, but any 60-second gap with no data
                // fails the call.
                socketTimeoutMillis = 60_000
            }
            setBody(multipart)
        }.body()
    }

    // ── Сообщения остаются за API ──
    // API contract: POST /messages.
    suspend fun sendMessage(body: MessageRequest): MessageResponse =
        http.post("messages") { setBody(body) }.body()

}

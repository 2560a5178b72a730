package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// --- certificates: staff ---

suspend fun ApiService.certificateArchive(query: String? = null): StaffCertificatesResponse =
    client.get("certificates/history") {
        // A null, empty or whitespace-only query leaves out the "q" parameter entirely instead of
        // sending it empty.
        query?.takeIf { it.isNotBlank() }?.let { parameter("q", it) }
    }.body()

/** Превью сертификата по его id. */
suspend fun ApiService.certificatePreview(id: String): CertPreview =
    client.get("certificates/$id/preview").body()

suspend fun ApiService.setSickDates(id: String, from: String, to: String): HttpResponse =
    client.post("certificates/$id/dates") { setBody(SickDatesRequest(from, to)) }

suspend fun ApiService.reviewCertificate(id: String, body: StaffReviewRequest?): ReviewResult =
    client.post("certificates/$id/review") {
        setBody(body)
    }.body()

/**
 * An id of "history" gives the same path as clearCertificateHistory. No body is parsed, so the
 * caller reads the status from the response.
 */
suspend fun ApiService.deleteCertificate(id: String): HttpResponse = client.delete("certificates/$id")
suspend fun ApiService.clearCertificateHistory(): RemovedResponse =
    client.delete("certificates/history").body()

package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths have no host or leading slash, so the client must supply the base URL. Objects passed to
 * setBody need a serializer plugin on the client.
 */
class ApiService(private val client: HttpClient) {

    // ─── Makeup Visits ────────────────────────────────────────────────────────

    suspend fun makeupCredits(athleteId: String): MakeupCreditsResponse =
        client.get("visits/makeup/$athleteId").body()

    suspend fun makeupSlots(athleteId: String): MakeupSlotsResponse =
        client.get("visits/makeup/$athleteId/slots").body()

    /**
     * Returns the response unread, so the caller decides how to handle its status and body.
     */
    suspend fun bookMakeup(body: MakeupRequest): HttpResponse =
        client.post("visits/makeup") { setBody(body) }

    // ─── Certificates ─────────────────────────────────────────────────────────

    suspend fun certificates(athleteId: String): CertificatesResponse =
        client.get("certificates/athlete/$athleteId").body()

    suspend fun uploadCertificate(body: CertificateRequest): CertificateUploadResponse =
        client.post("certificates") { setBody(body) }.body()
}

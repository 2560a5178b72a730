/*
 * Wraps a Ktor HttpClient with one suspend function per backend endpoint: tariffs and passes,
 * agreement verification, and profile sessions and devices. Each function issues a GET or POST on
 * a relative path and decodes the response with body() into the type its signature declares. POSTs
 * that carry data set the JSON content type before the body. The service keeps no state beyond the
 * injected client, so calls do not depend on each other's order.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Every call goes through this client, so its setup decides what the relative paths resolve
 * against and how request and response bodies are converted.
 */
class ApiService(private val client: HttpClient) {

    /**
     * body() takes its target type from the declared return type, here a list of TariffDto.
     */
    suspend fun getTariffs(): List<TariffDto> = client.get("schedule/tariffs").body()

    /** Abonement catalog for the pass-purchase screen. */
    suspend fun getPassTypes(): PassTypesResponse = client.get("schedule/passes/types").body()

    /** Buy a pass. */
    suspend fun buyPass(passTypeId: String): BuyPassResponse =
        client.post("schedule/passes") {
            // The JSON content type is set before setBody so that content negotiation picks a JSON
            // converter for the request object.
            contentType(ContentType.Application.Json)
            setBody(BuyPassRequest(passTypeId = passTypeId))
        }.body()

    // ── AGREEMENT ───────────────────────────────────────────────
    // The phone parameter below is unused; null is always sent.

    suspend fun checkAgreement(agreementNumber: String, phone: String? = null): AgreementCheckResponse =
        client.post("agreement/check") {
            contentType(ContentType.Application.Json)
            setBody(AgreementCheckRequest(
                agreementNumber = agreementNumber,
                phone = null,
            ))
        }.body()

    /**
     * Sends the same request type and fields as checkAgreement, only to a different endpoint.
     */
    suspend fun requestAgreementVerification(agreementNumber: String, phone: String? = null): AgreementRequestResponse =
        client.post("agreement/request") {
            contentType(ContentType.Application.Json)
            setBody(AgreementCheckRequest(
                agreementNumber = agreementNumber,
                phone = null,
            ))
        }.body()

    suspend fun confirmAgreement(requestId: String, code: String): AgreementConfirmResponse =
        client.post("agreement/confirm") {
            contentType(ContentType.Application.Json)
            setBody(AgreementConfirmRequest(requestId = requestId, code = code))
        }.body()

    suspend fun getVerificationStatus(): VerificationStatusDto =
        client.get("verification/status").body()

    // ── PROFILE SESSIONS & DEVICES ──────────────────────────────

    suspend fun getSessions(): List<SessionDto> =
        client.get("profile/sessions").body()

    /**
     * The id goes straight into the path, and no body or content type is sent.
     */
    suspend fun logoutSession(id: String): LogoutResponse =
        client.post("profile/sessions/$id/logout").body()

    suspend fun logoutAll(): LogoutResponse =
        client.post("profile/sessions/logout-all").body()

    suspend fun getDevices(): List<DeviceDto> =
        client.get("profile/devices").body()

    /**
     * Device actions are POSTs to action sub-paths rather than DELETE requests.
     */
    suspend fun removeDevice(id: String): DeviceActionResponse =
        client.post("profile/devices/$id/remove").body()

    suspend fun trustDevice(id: String): DeviceActionResponse =
        client.post("profile/devices/$id/trust").body()
}

/*
 * Extension functions on ApiService send GET requests to certificate endpoints through its client
 * and read the response body as RecalcOffers or CertEstimate.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

suspend fun ApiService.recalcOffers(athleteId: String)= client.get("certificates/recalc/$athleteId").body<RecalcOffers>()
suspend fun ApiService.certificateEstimate(
    athleteId: String, from: String, to: String? = null,
) = client.get("certificates/estimate/$athleteId") {
    // A null or blank "to" adds no query parameter, so only "from" is sent.
    parameter("from", from); to?.takeIf { it.isNotBlank() }?.let { parameter("to", it) }
}.body<CertEstimate>()

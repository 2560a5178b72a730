/*
 * Extends ApiService with coach-request calls. Each call sends its request through the shared
 * client and decodes the reply into the declared return type with body(). POST calls send the
 * given request object as the body. Signup creation and correction share one request type and one
 * result type, and differ only by the id in the path.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// ---------------------------------------------------------------------------
// Заявки тренеру (ApiService-extensions)
// ---------------------------------------------------------------------------

suspend fun ApiService.createCoachSignup(body: CoachSignupRequest): CoachSignupCreated = client.post("requests/coach") {
    setBody(body)
}.body()

suspend fun ApiService.coachRequests(): CoachRequestsResponse = client.get("requests/coach").body()

suspend fun ApiService.fixCoachSignup(id: String, body: CoachSignupRequest): CoachSignupCreated =
    client.post("requests/coach/$id") {
    setBody(body)
}.body()

/**
 * Unlike the other coach calls, the id here comes directly after requests/, with approve appended.
 */
suspend fun ApiService.approveCoachRequest(id: String, body: CoachDecisionRequest): CoachApproveResult = client.post("requests/$id/approve") {
    setBody(body)
}.body()

/**
 * If all three arguments are null or blank, the GET is sent with no query parameters.
 */
suspend fun ApiService.coachFamilyHint(
    phone: String?,
    childLastName: String?,
    parentName: String?,
): CoachFamilyHint = client.get("requests/family-hint") {
    // Пустые и пробельные значения не передаются
    phone?.takeIf { it.isNotBlank() }?.let { parameter("phone", it) }
    childLastName?.takeIf { it.isNotBlank() }?.let { parameter("child_last_name", it) }
    parentName?.takeIf { it.isNotBlank() }?.let { parameter("parent_name", it) }
}.body()

package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod

/**
 * Every path is relative, so each request resolves against the base URL configured on the injected
 * client.
 */
class ApiService(private val client: HttpClient) {
    suspend fun papers(athleteId: String): PapersResponse =
        client.get("documents/papers/$athleteId").body()

    suspend fun uploadPaper(athleteId: String, body: PaperRequest): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("documents/papers/$athleteId")
            setBody(body)
        }

    /**
     * These calls return the raw response without reading a body, so callers must check the status
     * themselves.
     */
    suspend fun markNotificationsRead(): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("notifications/read")
        }

    suspend fun removeNotification(id: String): HttpResponse =
        client.request {
            method = HttpMethod.Delete
            url("notifications/$id")
        }

    suspend fun clearNotifications(): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("notifications/clear")
            // Unlike marking as read, clearing sends an explicit body asking for all
            // notifications.
            setBody(mapOf("all" to true))
        }

    suspend fun events(): EventsResponse =
        client.get("events").body()

    suspend fun signUpForEvent(eventId: String, athleteId: String): HttpResponse =
        client.request {
            method = HttpMethod.Post
            url("events/$eventId/signup")
            setBody(EventSignupRequest(athleteId))
        }

    suspend fun cancelEventSignup(eventId: String, athleteId: String): HttpResponse =
        client.request {
            method = HttpMethod.Delete
            // Cancelling puts the athlete id in the path, while signing up sends it in the request
            // body.
            url("events/$eventId/signup/$athleteId")
        }

    /**
     * The from and to values are sent as query parameters exactly as given.
     */
    suspend fun register(groupId: String, from: String, to: String): RegisterResponse =
        client.get("groups/$groupId/register") {
            parameter("from", from)
            parameter("to", to)
        }.body()

    suspend fun substitutions(): SubstitutionsResponse =
        client.get("substitutions").body()
}

package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths have no leading host, so the injected client must supply the base URL.
 */
class ApiService(private val client: HttpClient) {

    suspend fun subscriptionsByAthlete(athleteId: String): SubscriptionsResponse =
        client.get("subscriptions/athlete/$athleteId").body()

    suspend fun plans(): PlansResponse =
        client.get("plans").body()

    suspend fun addClient(body: NewClientRequest): NewClientResponse =
        client.post("staff/clients") { setBody(body) }.body()

    suspend fun createGroup(body: NewGroupRequest): NewGroupResponse =
        client.post("groups") { setBody(body) }.body()

    /**
     * Returns the raw response without decoding a body, so the caller must check the status
     * itself.
     */
    suspend fun editGroup(groupId: String, body: EditGroupRequest): HttpResponse =
        client.patch("groups/$groupId") { setBody(body) }

}

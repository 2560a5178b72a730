package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Suspending HTTP calls for group slots, group members, subscription issuing
 * and subscription pricing. Each call builds a request on the shared client,
 * executes it and reads the typed response body.
 */
class ApiService(private val client: HttpClient) {

    /**
     * The delete still reads its response body as a SlotResponse.
     */
    suspend fun removeSlot(slotId: String): SlotResponse =
        client.delete("groups/slots/$slotId").body()

    suspend fun groupMembers(groupId: String): GroupMembersResponse =
        client.get("groups/$groupId/members").body()

    // Issues a subscription; the request object is sent as the body.
    suspend fun issueSubscription(body: IssueSubscriptionRequest): IssueSubscriptionResponse =
        client.post("subscriptions") { setBody(body) }.body()

    // Price of a subscription; valid_from is sent only when given.
    suspend fun subscriptionPrice(athleteId: String, months: Int = 1,
                                  validFrom: String? = null): SubscriptionPrice =
        client.get("subscriptions/price") {
            parameter("athlete_id", athleteId)
            // months is always sent, and is 1 when the caller gives none.
            parameter("months", months)
            // When validFrom is null, no valid_from key is added at all, rather than being sent
            // with an empty value.
            validFrom?.let { parameter("valid_from", it) }
        }.body()
}

package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class ApiService(private val client: HttpClient) {

    // ── Группы ────────────────────────────────────────────────────

    suspend fun groups(mine: Int? = null, year: Int? = null, free: Int? = null): GroupsResponse =
        client.get("groups") {
            // Null filters add no query parameter at all, so calling groups() with no arguments
            // requests the unfiltered list.
            mine?.let { parameter("mine", it) }
            year?.let { parameter("year", it) }
            free?.let { parameter("free", it) }
        }.body()

    // ── Отзывы ────────────────────────────────────────────────────

    suspend fun pendingReviews(): PendingReviewsResponse =
        client.get("reviews/pending").body()

    suspend fun createReview(body: RateRequest): RateResponse =
        client.post("reviews") { setBody(body) }.body()

    suspend fun review(id: String): ReviewCard =
        client.get("reviews/$id").body()

    /**
     * The reply text is wrapped in ReviewReplyRequest, so the body sent is that object rather than
     * a bare string.
     */
    suspend fun replyToReview(id: String, text: String): ReviewReplyResponse =
        client.post("reviews/$id/reply") { setBody(ReviewReplyRequest(text)) }.body()

}

package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Outcomes for [searchFeedback].
 */
const val SEARCH_ACTED: String = "acted"
/**
 * outcome is a plain String, so nothing here limits it to these two values.
 */
const val SEARCH_NOT_IT: String = "not_it"

/**
 * `POST /search` — free-text intent search.
 *
 * The request is POSTed with the query in a JSON body. If the server answers
 * that POST with 404, the same request is sent again as GET with query
 * parameters. Any other failure propagates.
 *
 * [limit], [only] and [about] are optional and only sent when set.
 */
suspend fun ApiService.search(
    q: String,
    limit: Int? = null,
    only: String? = null,
    about: String? = null,
): SearchAnswer {
    try {
        // The body() decode is inside the try, so a decode failure is not a ResponseException and
        // is never retried as GET.
        return client.post("search") {
            setBody(SearchRequest(q = q, about = about, limit = limit, only = only))
        }.body()
    } catch (e: ResponseException) {
        if (e.response.status.value != 404) throw e
        // Only a 404 reaches here: retry as GET with query parameters.
        return client.get("search") {
            // q is always sent, even when empty, and a 404 from this GET is not caught.
            parameter("q", q)
            limit?.let { parameter("limit", it) }
            only?.let { parameter("only", it) }
            about?.let { parameter("about", it) }
        }.body()
    }
}

/**
 * `POST /search/answer` — tell the server how a search for [intent] went
 * ([SEARCH_ACTED] or [SEARCH_NOT_IT]).
 */
suspend fun ApiService.searchFeedback(intent: String, outcome: String) {
    client.post("search/answer") {
        setBody(SearchFeedbackRequest(intent = intent, outcome = outcome))
    }
}

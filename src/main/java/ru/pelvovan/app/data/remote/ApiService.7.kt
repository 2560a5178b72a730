package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Paths are relative with no leading slash, so they resolve only against a base URL set on the
 * client.
 */
class ApiService(private val client: HttpClient) {

    /**
     * Each filter is added only when non-null, so a null leaves that query key out entirely.
     */
    suspend fun sessions(from: String? = null, to: String? = null, all: Int? = null): SessionsResponse =
        client.get("sessions") {
            if (from != null) parameter("from", from)
            if (to != null) parameter("to", to)
            if (all != null) parameter("all", all)
        }.body()

    suspend fun session(id: String): SessionDetails =
        client.get("sessions/$id").body()

    suspend fun mark(id: String, body: MarkRequest): MarkResponse =
        client.post("sessions/$id/mark") { setBody(body) }.body()

    suspend fun comment(id: String, body: CommentRequest): CommentResponse =
        client.post("sessions/$id/comment") { setBody(body) }.body()

    /**
     * Returns the raw response without decoding a body; callers read the status themselves.
     */
    suspend fun note(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/note") { setBody(body) }

    suspend fun announce(id: String, body: TextRequest): HttpResponse =
        client.post("sessions/$id/announce") { setBody(body) }

}

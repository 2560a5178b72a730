/*
 * Extension functions on ApiService send news list, create, edit, publish, unpublish and delete
 * requests through its Ktor client; list, create and publish decode the response body, while the
 * others return Unit without reading it.
 */
package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody

suspend fun ApiService.staffNews(): NewsList = client.get("news").body()

suspend fun ApiService.createNews(body: NewsCreateRequest): NewsCreated =
    client.post("news") { setBody(body) }.body()

suspend fun ApiService.editNews(id: String, body: NewsEditRequest) {
    client.patch("news/$id") { setBody(body) }
}

/**
 * The id is put directly into the path, and the request body is the literal string "{}", an empty
 * JSON object.
 */
suspend fun ApiService.publishNews(id: String): NewsPublished =
    client.post("news/$id/publish") { setBody("{}") }.body()

suspend fun ApiService.unpublishNews(id: String) {
    client.post("news/$id/unpublish") { setBody("{}") }
}

suspend fun ApiService.deleteNews(id: String) {
    client.delete("news/$id")
}

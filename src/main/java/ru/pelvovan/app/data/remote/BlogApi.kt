package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fetches the blog rubrics. GET blog/rubrics; with `all` set, the `all=1` query parameter is added.
 */
suspend fun ApiService.blogRubrics(all: Boolean = false): BlogRubricsResponse =
    client.get("blog/rubrics") {
        // When `all` is false the request carries no `all` key at all; it is never sent as 0 or
        // false. Any change to how the flag is encoded must keep "absent" as the only form of the
        // false case, since nothing here ever sends an explicit false value.
        if (all) parameter("all", "1")
    }.body()

/** Creates a rubric. POST blog/rubrics. */
suspend fun ApiService.addBlogRubric(title: String): BlogRubricSaved =
    client.post("blog/rubrics") { setBody(BlogRubricTitle(title)) }.body()

/** Renames a rubric. PATCH blog/rubrics/{id}. */
suspend fun ApiService.renameBlogRubric(id: String, title: String): BlogRubricSaved =
    client.patch("blog/rubrics/$id") { setBody(BlogRubricPatch(title = title)) }.body()

/** Restores a rubric. PATCH blog/rubrics/{id}. */
suspend fun ApiService.restoreBlogRubric(id: String): BlogRubricSaved =
    client.patch("blog/rubrics/$id") { setBody(BlogRubricPatch(active = true)) }.body()

/** Removes a rubric. DELETE blog/rubrics/{id}. */
suspend fun ApiService.deleteBlogRubric(id: String): BlogRubricRemoved =
    client.delete("blog/rubrics/$id").body()

/** Sends a new rubric order and returns the resulting list. POST blog/rubrics/order. */
suspend fun ApiService.orderBlogRubrics(ids: List<String>): BlogRubricsResponse =
    client.post("blog/rubrics/order") { setBody(BlogRubricOrder(ids)) }.body()

/** Converts a nullable rubric id to a JSON primitive, or JsonNull when the id is null. */
fun rubricIdJson(id: String?): JsonElement = if (id == null) JsonNull else JsonPrimitive(id)

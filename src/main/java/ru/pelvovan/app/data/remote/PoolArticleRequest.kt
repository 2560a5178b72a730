/*
 * Request body for an article, serialized to JSON with snake_case keys for the cover, publish flag
 * and rubric fields.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Typing rubricId as JsonElement lets the caller pass any JSON value, such as a number, a string
 * or null.
 */
@Serializable
data class PoolArticleRequest(
    val title: String,
    val lead: String,
    @SerialName("cover_id") val coverId: String?,
    val blocks: List<PoolArticleBlock>,
    @SerialName("published") val published: Boolean,
    @SerialName("rubric_id") val rubricId: JsonElement,
)

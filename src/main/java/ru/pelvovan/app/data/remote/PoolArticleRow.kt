/*
 * Describes one article record decoded from JSON by kotlinx.serialization, with an optional nested
 * cover media item and rubric reference.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent; any other missing key takes the
 * default shown, and snake_case keys map to fields through SerialName.
 */
@Serializable
data class PoolArticleRow(
    val id: String,
    val title: String = "",
    val lead: String? = null,
    val cover: PoolMediaItem? = null,
    val published: Boolean = false,
    @SerialName("published_at") val publishedAt: String? = null,
    val sort: Int = 0,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("updated_by") val updatedBy: String? = null,
    val images: Int = 0,
    val blocks: Int = 0,
    @SerialName("rubric_id") val rubricId: String? = null,
    val rubric: BlogRubricRef? = null,
)

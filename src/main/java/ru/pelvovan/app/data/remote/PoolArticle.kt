package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Статья блога целиком, для редактора. */
@Serializable
data class PoolArticle(
    val id: String,
    val title: String = "",
    val lead: String? = null,
    val cover: PoolMediaItem? = null,
    val blocks: List<PoolArticleBlock> = emptyList(),
    val published: Boolean = false,
    @SerialName("rubric_id") val rubricId: String? = null,
)

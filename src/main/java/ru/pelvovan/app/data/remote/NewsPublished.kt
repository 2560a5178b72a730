package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ о публикации новости. [publishedAt] приходит в поле
 * `published_at` и может отсутствовать.
 */
@Serializable
data class NewsPublished(
    val ok: Boolean = true,
    @SerialName("published_at") val publishedAt: String? = null,
)

package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Новость в списке администратора. */
@Serializable
data class NewsItem(
    val id: String,
    val title: String = "",
    val body: String = "",
    val images: List<NewsImage> = emptyList(),
    val published: Boolean = false,
    @SerialName("published_at") val publishedAt: String? = null,
)

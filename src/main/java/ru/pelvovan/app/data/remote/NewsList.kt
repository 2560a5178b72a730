package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Список новостей. Если поле `items` отсутствует, список пустой.
 */
@Serializable
data class NewsList(
    val items: List<NewsItem> = emptyList(),
)

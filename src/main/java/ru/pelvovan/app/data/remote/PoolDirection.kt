/*
 * Holds one serializable pool direction; when decoding, only id is required, and any absent key
 * takes its default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two link fields map to the snake_case JSON keys link_title and link_url.
 */
@Serializable
data class PoolDirection(
    val id: String,
    val title: String = "",
    val description: String? = null,
    val media: List<PoolMediaItem> = emptyList(),
    val sort: Int = 0,
    val active: Boolean = true,
    @SerialName("link_title") val linkTitle: String? = null,
    @SerialName("link_url") val linkUrl: String? = null,
)

/*
 * Serializable request body describing one pool direction with its media and a link.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two link fields are written under the snake_case keys link_title and link_url.
 */
@Serializable
data class PoolDirectionRequest(
    val title: String,
    val description: String,
    val media: List<String>,
    val active: Boolean,
    @SerialName("link_title") val linkTitle: String,
    @SerialName("link_url") val linkUrl: String,
)

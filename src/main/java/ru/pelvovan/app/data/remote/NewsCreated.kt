/*
 * Serializable record of a created news item; a missing status decodes as draft and a missing
 * published_at as null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsCreated(
    val id: String,
    val status: String = "draft",
    @SerialName("published_at") val publishedAt: String? = null,
)

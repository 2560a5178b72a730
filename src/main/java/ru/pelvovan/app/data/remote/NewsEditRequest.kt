/*
 * Serializable news edit payload; every field is required, with imageIds written under the
 * image_ids key.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsEditRequest(
    val title: String,
    val body: String,
    @SerialName("image_ids") val imageIds: List<String>,
)

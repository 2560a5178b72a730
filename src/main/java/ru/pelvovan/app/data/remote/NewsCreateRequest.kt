package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Новая новость; [publish] — сразу опубликовать. */
@Serializable
data class NewsCreateRequest(
    val title: String,
    val body: String,
    @SerialName("image_ids") val imageIds: List<String>,
    val publish: Boolean = false,
)

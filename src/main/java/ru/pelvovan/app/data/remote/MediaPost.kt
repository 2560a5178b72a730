package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Фото/видео от тренера: группе или одному ребёнку ([athleteId]). Only id is required.
 */
@Serializable
data class MediaPost(
    val id: String,
    @SerialName("group_id") val groupId: String = "",
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    @SerialName("author_name") val authorName: String? = null,
    val text: String? = null,
    val files: List<MediaFile> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("visible_until") val visibleUntil: String? = null,
    val personal: Boolean = false,
    val revoked: Boolean = false,
)

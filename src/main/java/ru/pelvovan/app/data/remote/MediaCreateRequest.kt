/*
 * Serializable request body naming a group and the file ids of new media, with snake_case JSON
 * keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Session, athlete and text default to null and may be left out.
 */
@Serializable
data class MediaCreateRequest(
    @SerialName("group_id") val groupId: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("athlete_id") val athleteId: String? = null,
    val text: String? = null,
    @SerialName("file_ids") val fileIds: List<String>,
)

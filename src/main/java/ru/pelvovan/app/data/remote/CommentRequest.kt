/*
 * Warning record whose notificationIds defaults to a one-element list holding its own id.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable comment payload that sends the athlete id under the JSON key athlete_id alongside
 * the text.
 */
@Serializable
data class CommentRequest(
    @SerialName("athlete_id") val athleteId: String,
    val text: String,
)

/*
 * Parsed reply to media creation: the new id, a recipient count defaulting to zero, and optional
 * visibility end.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaCreated(
    val id: String,
    val recipients: Int = 0,
    @SerialName("visible_until") val visibleUntil: String? = null,
)

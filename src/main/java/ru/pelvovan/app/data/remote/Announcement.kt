/*
 * Serializable announcement record holding an id, text and creation time.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key created_at fills createdAt, which stays an unparsed string.
 */
@Serializable
data class Announcement(
    val id: String,
    val text: String,
    @SerialName("created_at") val createdAt: String,
)

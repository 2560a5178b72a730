/*
 * Serializable media record with an id and an optional MIME type.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaFile(
    val id: String,
    val mime: String? = null,
) {
    /**
     * A null or non-video MIME gives false; "video/mp4" gives true.
     */
    val isVideo: Boolean get() = mime?.startsWith("video/") == true
}

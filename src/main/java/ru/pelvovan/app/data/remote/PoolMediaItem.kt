/*
 * Serializable server media item; its video flag comes from the MIME type prefix.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Медиа вложение на сервере (фото/видео). */
@Serializable
data class PoolMediaItem(
    val id: String,
    val mime: String = "",
) {
    /**
     * An empty default mime gives false, so items without a type count as non-video.
     */
    val isVideo: Boolean get() = mime.startsWith("video/")
}

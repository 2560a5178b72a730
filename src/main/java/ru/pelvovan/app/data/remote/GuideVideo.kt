/*
 * Serializable record of an optional MIME type and size; absent fields decode as null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuideVideo(
    val mime: String? = null,
    val size: Double? = null,
)

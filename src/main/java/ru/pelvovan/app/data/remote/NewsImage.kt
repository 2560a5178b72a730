/*
 * Serializable news image reference; a missing mime key decodes as null.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NewsImage(
    val id: String,
    val mime: String? = null,
)

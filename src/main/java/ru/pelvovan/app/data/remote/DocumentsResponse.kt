/*
 * Serializable documents payload holding a string map, flags, a timestamp and kinds; every
 * property has a default, so JSON with missing keys still decodes.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DocumentsResponse(
    val data: Map<String, String> = emptyMap(),
    val saved: Boolean = false,
    @SerialName("from_sibling") val fromSibling: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    val kinds: List<DocumentKind> = emptyList(),
)

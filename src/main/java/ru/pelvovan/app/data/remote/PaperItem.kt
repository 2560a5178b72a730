/*
 * Holds one paper record decoded from JSON, with snake_case keys mapped to camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without id or kind; any other absent key takes its default, an empty title or
 * null.
 */
@Serializable
data class PaperItem(
    val id: String,
    val kind: String,
    val title: String = "",
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("uploaded_by") val uploadedBy: String? = null,
    @SerialName("uploaded_by_name") val uploadedByName: String? = null,
    val mime: String? = null,
)

/*
 * Models one group chat message for kotlinx.serialization, mapping snake_case JSON keys such as
 * author_id and created_at onto camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when id is absent; every other field may be omitted,
 * and a missing author_role becomes parent.
 */
@Serializable
data class GroupChatMessage(
    val id: String,
    val body: String = "",
    @SerialName("author_id") val authorId: String? = null,
    @SerialName("author_name") val authorName: String = "",
    @SerialName("author_role") val authorRole: String = "parent",
    val kids: List<String> = emptyList(),
    val context: String? = null,
    val mine: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)

/*
 * Describes a staff documents payload for kotlinx.serialization, where snake_case JSON keys map to
 * camelCase properties through SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any of these keys is missing from
 * the JSON.
 */
@Serializable
data class StaffDocuments(
    val athlete: DocAthlete = DocAthlete(),
    val data: Map<String, String> = emptyMap(),
    val saved: Boolean = false,
    @SerialName("from_sibling") val fromSibling: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    val kinds: List<DocumentKind> = emptyList(),
    @SerialName("pending_request") val pendingRequest: PendingRequest? = null,
    @SerialName("archived_at") val archivedAt: String? = null,
)

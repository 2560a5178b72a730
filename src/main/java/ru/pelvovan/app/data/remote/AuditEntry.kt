package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Запись журнала действий. [payload] stays raw JSON; absent keys take their defaults.
 */
@Serializable
data class AuditEntry(
    val id: String,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("actor_name") val actorName: String? = null,
    val action: String = "",
    val title: String = "",
    val subject: String? = null,
    val payload: JsonElement? = null,
    @SerialName("can_undo") val canUndo: Boolean = false,
    @SerialName("undo_refusal") val undoRefusal: String? = null,
    @SerialName("undone_at") val undoneAt: String? = null,
    @SerialName("undone_name") val undoneName: String? = null,
)

/*
 * Decodes one chat peer row from snake_case JSON keys; every property has a default, so absent
 * keys still decode.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatPeerRow(
    @SerialName("coach_id") val coachId: String = "",
    val name: String? = null,
    @SerialName("can_write") val canWrite: Boolean = true,
    @SerialName("last_body") val lastBody: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
    @SerialName("last_mine") val lastMine: Boolean = false,
    val unread: Int = 0,
) {
    /**
     * Null, empty or whitespace names like "  " fall back to the fixed label.
     */
    val title: String get() = name?.takeIf { it.isNotBlank() } ?: "Тренер"
}

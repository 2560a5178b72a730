/*
 * Decodes one slot object from JSON, mapping snake_case keys to properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing level, coach_name or lane keys decode as null; the other four keys are required.
 */
@Serializable
data class MakeupSlot(
    @SerialName("session_id") val sessionId: String,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("group_name") val groupName: String,
    val level: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    val lane: Int? = null,
    val free: Int,
)

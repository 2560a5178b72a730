/*
 * Request body for creating a group, serialized with kotlinx.serialization; multi-word fields use
 * snake_case JSON keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; the other fields default to null or empty lists.
 */
@Serializable
data class NewGroupRequest(
    val name: String,
    val discipline: String? = null,
    @SerialName("birth_years") val birthYears: List<Int> = emptyList(),
    @SerialName("coach_id") val coachId: String? = null,
    val capacity: Int? = null,
    @SerialName("lessons_per_month") val lessonsPerMonth: Int? = null,
    val slots: List<SlotRequest> = emptyList(),
)

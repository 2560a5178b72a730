/*
 * Serializable record of a public group, mapping snake_case serial names onto properties and
 * carrying its list of slots.
 */
package ru.pelvovan.app.ui.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name is required; absent keys take the defaults, so capacity and enrolled become zero and
 * the rest null.
 */
@Serializable
data class PublicGroup(
    val name: String,
    val discipline: String? = null,
    @SerialName("birth_years") val birthYears: List<Int>? = null,
    val capacity: Int = 0,
    val enrolled: Int = 0,
    @SerialName("coach_name") val coachName: String? = null,
    val slots: List<PublicSlot>? = null,
)

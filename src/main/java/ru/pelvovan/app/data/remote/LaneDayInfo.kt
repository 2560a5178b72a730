/*
 * Describes one lane day decoded from JSON, with snake_case keys mapped to camelCase properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and date must be present; absent time and text fields decode as empty strings, and
 * started decodes as false.
 */
@Serializable
data class LaneDayInfo(
    val id: String,
    val date: String,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    @SerialName("lanes_text") val lanesText: String = "",
    @SerialName("day_text") val dayText: String = "",
    val started: Boolean = false,
)

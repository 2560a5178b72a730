/*
 * Holds one entry that kotlinx.serialization decodes from JSON, where SerialName maps the
 * snake_case keys onto these properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without session_id, date or start_time; other absent keys take their defaults,
 * such as span 1 and mine false.
 */
@Serializable
data class PoolLanesItem(
    @SerialName("session_id") val sessionId: String,
    val date: String,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String? = null,
    val lane: Int? = null,
    val span: Int = 1,
    val kind: String? = null,
    @SerialName("coach_mark") val coachMark: String? = null,
    val mine: Boolean = false,
    @SerialName("group_name") val groupName: String? = null,
)

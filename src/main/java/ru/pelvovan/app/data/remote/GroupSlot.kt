/*
 * Holds one weekly slot decoded from snake_case JSON; omitted optional keys take defaults like a
 * 45-minute duration.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupSlot(
    val id: String,
    val weekday: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("lesson_start") val lessonStart: String? = null,
    @SerialName("duration_min") val durationMin: Int = 45,
    val lane: Int? = null,
    val kind: String? = null,
) {
    /**
     * Uses startTime only when lessonStart is null, including when its key is absent.
     */
    val shownTime: String get() = lessonStart ?: startTime
}

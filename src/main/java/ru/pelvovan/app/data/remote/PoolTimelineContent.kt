/*
 * Holds pool timeline data decoded with kotlinx.serialization into stages, minute totals, a note
 * and media items.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty lists, null minutes or an empty note;
 * the minute fields read snake_case keys.
 */
@Serializable
data class PoolTimelineContent(
    val stages: List<PoolStage> = emptyList(),
    @SerialName("total_minutes") val totalMinutes: Double? = null,
    @SerialName("preschool_minutes") val preschoolMinutes: Double? = null,
    val note: String = "",
    val media: List<PoolMediaItem> = emptyList()
)

/*
 * Serializable pool timeline form with stages, a note, media strings, and total and preschool
 * minutes stored as strings under snake_case keys.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolTimelineForm(
    val stages: List<PoolStageForm>,
    @SerialName("total_minutes") val totalMinutes: String,
    @SerialName("preschool_minutes") val preschoolMinutes: String,
    val note: String,
    val media: List<String>,
)
